/*
 * Drives a device camera through the camera2 API and streams each frame's luminance to the
 * callback. start chooses a camera and a preview size, creates an ImageReader and asks the
 * CameraManager to open the device. The rest happens in callbacks: onOpened builds a capture
 * session over the TextureView's surface and the reader's surface, onConfigured starts a repeating
 * preview request, and the reader listener copies each image's Y plane out. stop closes the
 * device, the preview surface and the reader. A null reader is what a late onOpened checks for.
 * isLegacy is a separate static check of the hardware level.
 */
package com.talsazo.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;

class Camera2 extends CameraInterface {
    private final static String TAG = "SMX";

    private final CameraManager mCameraManager;

    private String mCameraId;
    private CameraCharacteristics mCameraCharacteristics;
    private CameraDevice mCamera;
    private CameraCaptureSession mCaptureSession;

    /**
     * Non-null from start until stop; onOpened treats null as a sign that stop has already run.
     */
    private ImageReader mScanImageReader;
    private Surface mPreviewSurface;

    Camera2(Callback callback, TextureView preview, Context context) {
        super(callback, preview);
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    void start() {
        // The chooser has already logged the cause; start reports the failure and returns without
        // opening anything.
        if (!chooseCameraIdByFacing()) {
            mCallback.onError("Couldn't find a camera to use");
            return;
        }

        StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Without a configuration map no output sizes are known, so start throws instead of
        // calling onError.
        if (map == null) {
            throw new IllegalStateException("Failed to get configuration map: " + mCameraId);
        }

        // Same rule as the older API path: the largest area within 1920x1080 wins. For example,
        // 1920x1080 beats 1280x720 and 4032x3024 is skipped. If no size fits, the first listed
        // size is used.
        Size previewSize = null;
        int maxPreviewArea = 0;

        Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
        for (Size size : previewSizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            if (width > 1920 || height > 1080) {
                continue;
            }

            int area = width * height;
            if (previewSize == null || area > maxPreviewArea) {
                previewSize = size;
                maxPreviewArea = area;
            }
        }

        if (previewSize == null) {
            previewSize = previewSizes[0];
        }

        mTextureWidth = previewSize.getWidth();
        mTextureHeight = previewSize.getHeight();

        // At 90 or 270 degrees the texture size is swapped, so 1920x1080 is reported as 1080x1920.
        // The reader below keeps the unswapped size.
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (sensorOrientation == 90 || sensorOrientation == 270) {
            mTextureWidth = mTextureHeight;
            mTextureHeight = previewSize.getWidth();
        }

        Log.i(TAG, "Camera size: " + mTextureWidth + "x" + mTextureHeight);

        // A reader left over from an earlier start is closed before it is replaced.
        if (mScanImageReader != null) {
            mScanImageReader.close();
        }
        // With maxImages of 1 only one frame can be held at a time, so each image must be closed
        // before the next can be acquired. The null handler delivers listener calls on the calling
        // thread's looper.
        mScanImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 1);
        mScanImageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);

        try {
            // openCamera returns at once, and the device arrives later in
            // mCameraDeviceCallback.onOpened. An access failure is rethrown as an unchecked
            // exception.
            mCameraManager.openCamera(mCameraId, mCameraDeviceCallback, null);
        } catch (CameraAccessException e) {
            throw new RuntimeException("Failed to open camera: " + mCameraId, e);
        }
    }

    /**
     * Prefers the first back-facing camera and skips ids with no LENS_FACING value; failing that,
     * it takes the first id. Both paths set mCameraId and mCameraCharacteristics together, because
     * start reads the characteristics of the chosen id. An empty list or an access failure returns
     * false and leaves both fields as they were.
     */
    private boolean chooseCameraIdByFacing() {
        try {
            String[] ids = mCameraManager.getCameraIdList();
            if (ids.length == 0) { // No camera
                Log.e(TAG, "No cameras available.");
                return false;
            }

            for (String id : ids) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null) {
                    Log.e(TAG, "Unexpected state: LENS_FACING null");
                    continue;
                }
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    mCameraId = id;
                    mCameraCharacteristics = characteristics;
                    return true;
                }
            }
            // Not found
            mCameraId = ids[0];
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            return true;
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to get a list of camera devices", e);
            return false;
        }
    }

    @Override
    void stop() {
        // Device, preview surface and reader are released in that order. Clearing mScanImageReader
        // is what lets a still-pending onOpened see that the camera is no longer wanted.
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }

        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }

        if (mScanImageReader != null) {
            mScanImageReader.close();
            mScanImageReader = null;
        }
    }

    @Override
    boolean isCameraOpened() {
        return mCamera != null;
    }

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // try-with-resources closes the image even on the early return, which frees the single
            // reader slot for the next frame.
            try (Image image = reader.acquireNextImage()) {
                Image.Plane[] planes = image.getPlanes();
                if (planes.length == 0) {
                    return;
                }
                // Only plane 0, the luminance plane of YUV_420_888, is copied, row by row: the row
                // stride may exceed the width, and the padding is left out.
                ByteBuffer buffer = planes[0].getBuffer();
                int rowStride = planes[0].getRowStride();
                byte[] data = new byte[image.getWidth() * image.getHeight()];
                // Example: a width of 640 with a row stride of 704 puts row 2 at buffer offset
                // 1408 and at data offset 1280.
                for (int row = 0; row < image.getHeight(); row++) {
                    buffer.position(row * rowStride);
                    buffer.get(data, row * image.getWidth(), image.getWidth());
                }
                // Frames carry the reader's unswapped size, not the texture size.
                mCallback.onFramePreview(data, image.getWidth(), image.getHeight());
            }
        }
    };

    private final CameraDevice.StateCallback mCameraDeviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // stop() ran before the open completed, so the camera is no longer wanted
            if (mScanImageReader == null) {
                camera.close();
                return;
            }
            mCamera = camera;
            // Without a SurfaceTexture the device is kept open but no session is created, so no
            // frames flow.
            if (mPreview.getSurfaceTexture() != null) {
                mPreviewSurface = new Surface(mPreview.getSurfaceTexture());
                try {
                    // The session lists both surfaces, and onConfigured later targets both with a
                    // single request.
                    camera.createCaptureSession(Arrays.asList(
                            mPreviewSurface,
                            mScanImageReader.getSurface()),
                            mSessionCallback,
                            null);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "Failed to start capture session", e);
                    mCallback.onError(e.toString());
                }
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Clearing mCamera after a disconnect or an error makes isCameraOpened report false
            // and keeps onConfigured from using a closed device.
            camera.close();
            mCamera = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "onError: " + camera.getId() + " (" + error + ")");
            camera.close();
            mCamera = null;
        }
    };

    private final CameraCaptureSession.StateCallback mSessionCallback =
            new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed by stop, an error or a disconnect before the
                    // session finished configuring.
                    if (mCamera == null) {
                        return;
                    }
                    mCaptureSession = session;
                    try {
                        CaptureRequest.Builder builder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(mScanImageReader.getSurface());
                        builder.addTarget(mPreviewSurface);
                        // A single capture is followed by the repeating request that keeps frames
                        // flowing to both targets. The IllegalStateException branch covers a
                        // session or device closed in between.
                        mCaptureSession.capture(builder.build(), null, null);
                        mCaptureSession.setRepeatingRequest(builder.build(), null, null);

                    } catch (CameraAccessException e) {
                        Log.e(TAG, "Failed to start camera preview because it couldn't access camera", e);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Failed to start camera preview.", e);
                    }

                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "Failed to configure capture session.");
                }

                @Override
                public void onClosed(CameraCaptureSession session) {
                    // Clears the field only if it still refers to this session, so a newer session
                    // is not dropped.
                    if (mCaptureSession != null && mCaptureSession.equals(session)) {
                        mCaptureSession = null;
                    }
                }

            };

    /**
     * Returns true when any camera reports the LEGACY level or no hardware level at all, or when
     * the camera list cannot be read. An empty camera list gives false.
     */
    public static boolean isLegacy(Context context) {
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] idList = cameraManager.getCameraIdList();
            for (String id : idList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    Log.w(TAG, "Camera2 can only run in legacy mode and should not be used.");
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to check camera legacy status, returning true.", e);
            return true;
        }

        return false;
    }
}
