/*
 * A React Native view that shows a camera preview in a TextureView and scans preview frames for QR
 * codes. Host lifecycle callbacks and surface-texture callbacks both call
 * startOrStopCameraIfNeeded, which opens the camera only once the host is resumed and a surface
 * exists, and closes it otherwise. The camera delivers frames to onFramePreview, which hands one
 * frame at a time to a BarCodeScannerAsyncTask that shares a single MultiFormatReader. Results
 * return through onBarCodeScanningTaskCompleted and go to JavaScript as events through the UI
 * manager's event dispatcher. updateViewTransform recomputes the preview matrix on resize, on
 * display rotation and after the camera starts.
 */
package com.talsazo.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.Event;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.talsazo.util.GenericEvent;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Formatter;

/**
 * This view shows a preview of the camera and can identify QRCodes in the frames.
 */
@SuppressWarnings("deprecation")
public class RNCameraView extends FrameLayout
        implements CameraInterface.Callback, LifecycleEventListener, BarCodeScannerAsyncTask.Delegate, TextureView.SurfaceTextureListener {
    /**
     * Set when a scan task is launched and cleared when it reports back; while it is set, incoming
     * frames are dropped, so scanning runs no faster than decoding.
     */
    private boolean barCodeScannerTaskActive = false;
    private MultiFormatReader mQRCodeReader;
    private TextureView mPreview;
    private CameraInterface mCamera;
    private DisplayOrientationDetector mDisplayOrientationDetector;
    /**
     * Starts true so the camera stays closed until onHostResume runs, even if the surface is
     * already available.
     */
    private boolean mIsPaused = true;
    private ThemedReactContext mContext;

    public RNCameraView(ThemedReactContext context) {
        this(context, null);
    }

    public RNCameraView(ThemedReactContext context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RNCameraView(ThemedReactContext context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext  = context;

        context.addLifecycleEventListener(this);

        // Internal setup
        mPreview = new TextureView(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
                super.onSizeChanged(w, h, oldWidth, oldHeight);
                // Rerunning the transform on resize keeps the crop-to-fill matched to the new view
                // size.
                updateViewTransform();
            }
        };
        mPreview.setSurfaceTextureListener(this);
        mPreview.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mPreview);
        // Display rotation changes the rotation and the width/height swap in updateViewTransform,
        // so the matrix is rebuilt on each change.
        mDisplayOrientationDetector = new DisplayOrientationDetector(context) {
            @Override
            public void onDisplayOrientationChanged(int displayOrientation, int deviceOrientation) {
                updateViewTransform();
            }
        };

        mQRCodeReader = new MultiFormatReader();
        EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only QR codes are listed as possible formats, so the reader tries no other barcode
        // types.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        mQRCodeReader.setHints(hints);

        // The camera receives this view as its callback for frames and errors, and the TextureView
        // as its preview target.
        mCamera = new Camera1(this, mPreview, context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The detector is enabled only while attached to a window and disabled again on detach.
        mDisplayOrientationDetector.enable(ViewCompat.getDisplay(this));
    }

    @Override
    protected void onDetachedFromWindow() {
        mDisplayOrientationDetector.disable();
        super.onDetachedFromWindow();
    }

    @Override
    public void onFramePreview(byte[] data, int width, int height) {
        if (barCodeScannerTaskActive) {
            return;
        }

        // Skip frames whose buffer is smaller than width * height
        if (data.length < width * height) {
            return;
        }

        // Set before the task starts and cleared only in onBarCodeScanningTaskCompleted.
        barCodeScannerTaskActive = true;
        // The reader is shared by every task; the flag above keeps it to one task at a time, and
        // reset clears its state before reuse.
        mQRCodeReader.reset();
        (new BarCodeScannerAsyncTask(this, mQRCodeReader, data, width, height)).execute();
    }

    @Override
    public void onError(String message) {
        emitError("Couldn't open the camera: " + message);
    }

    @Override
    public void onBarCodeScanningTaskCompleted(Result result) {
        // Cleared before the null check, so a frame with no QR code still lets the next frame be
        // scanned.
        barCodeScannerTaskActive = false;
        if (result == null) {
            return;
        }

        WritableMap event = Arguments.createMap();

        event.putInt("target", this.getId());
        event.putString("data", result.getText());

        byte[] rawBytes = result.getRawBytes();
        if (rawBytes != null && rawBytes.length > 0) {
            // Each raw byte becomes two lowercase hex digits, with negative bytes formatted as
            // unsigned; bytes 0x0A and -1 give "0aff".
            Formatter formatter = new Formatter();
            for (byte rawByte : rawBytes) {
                formatter.format("%02x", rawByte);
            }
            event.putString("rawData", formatter.toString());
            formatter.close();
        }

        this.emitEvent(new GenericEvent(this.getId(), CameraViewManager.Events.EVENT_ON_BAR_CODE_READ.toString(), event));
    }

    private void emitError(String error) {
        WritableMap event = Arguments.createMap();
        event.putInt("target", this.getId());
        event.putString("message", error);
        this.emitEvent(new GenericEvent(this.getId(), CameraViewManager.Events.EVENT_ON_MOUNT_ERROR.toString(), event));
    }

    private void emitEvent(final Event event) {
        // The constructors only accept a ThemedReactContext, which is a ReactContext, so this cast
        // holds for views built here.
        final ReactContext reactContext = (ReactContext) this.getContext();
        // Dispatching is posted to the native modules queue thread rather than run on the calling
        // thread.
        reactContext.runOnNativeModulesQueueThread(new Runnable() {
            @Override
            public void run() {
                reactContext.getNativeModule(UIManagerModule.class)
                        .getEventDispatcher()
                        .dispatchEvent(event);
            }
        });
    }

    @Override
    public void onHostResume() {
        Log.i("SMX", "onHostResume");
        mIsPaused = false;
        startOrStopCameraIfNeeded();
    }

    /**
     * Compares the wanted state (resumed and surface present) with whether the camera is open, and
     * acts only when they differ. Example: resume before the surface exists gives false versus
     * false, so nothing happens; the later onSurfaceTextureAvailable gives true versus false and
     * starts the camera.
     */
    private void startOrStopCameraIfNeeded() {
        if (mIsPaused) {
            Log.i("SMX", "not starting (paused)");
        }
        if (mPreview.getSurfaceTexture() == null) {
            Log.i("SMX", "not starting (no surface)");
        }
        boolean shouldStart = !mIsPaused && mPreview.getSurfaceTexture() != null;
        boolean isRunning = mCamera.isCameraOpened();
        Log.i("SMX", "startOrStopCameraIfNeeded: " + isRunning + " -> " + shouldStart);
        if (shouldStart == isRunning) {
            return;
        }
        if (shouldStart) {
            // Permission is checked only when starting; if it is missing, a mount error is emitted
            // and the camera stays closed.
            if (!hasCameraPermissions()) {
                emitError("Camera permissions not granted - component could not be rendered.");
                return;
            }
            mCamera.start();
            // The preview size comes from the camera, so the transform is rebuilt once it has
            // started.
            updateViewTransform();
        } else {
            mCamera.stop();
        }
    }

    private void updateViewTransform() {
        int textureWidth = mPreview.getWidth();
        int textureHeight = mPreview.getHeight();
        int previewWidth = mCamera.getTextureWidth();
        int previewHeight = mCamera.getTextureHeight();
        // Returns early before layout or before the camera reports a preview size; the divisions
        // below need nonzero heights.
        if (textureHeight == 0 || previewHeight == 0) {
            return;
        }

        Matrix matrix = new Matrix();

        // Transform to with clip space coordinates
        Matrix clipSpace = new Matrix();
        clipSpace.setScale(1 / (float) textureWidth, 1 / (float) textureHeight);
        matrix.setConcat(clipSpace, matrix);

        // Transform to with 0 being the center of the texture
        Matrix toCenter = new Matrix();
        toCenter.setTranslate(-0.5f, -0.5f);
        matrix.setConcat(toCenter, matrix);

        // Each step below is concatenated in front, so points go through scale to unit space,
        // centering, rotation, fill scaling, then translation back.
        int displayRotation = mDisplayOrientationDetector.getLastKnownDisplayOrientation();

        // Transform rotation
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.setRotate(-displayRotation);
        matrix.setConcat(rotationMatrix, matrix);

        // Rotation swaps texture sizes
        if (displayRotation == 90 || displayRotation == 270) {
            int tmp = previewWidth;
            //noinspection SuspiciousNameCombination
            previewWidth = previewHeight;
            previewHeight = tmp;
        }

        // Track how much we need to scale
        float scaleFactor = (textureWidth / (float) textureHeight) / (previewWidth / (float) previewHeight);

        // Example: view 1080x1920 at rotation 0 with preview 1920x1080 gives scaleFactor
        // 0.5625/1.778 ≈ 0.316, so X scales to about 3413 and Y stays 1920, and the sides overflow
        // and are cropped. At rotation 90 the swapped sizes give scaleFactor 1 and no overflow.
        float finalScaleX;
        float finalScaleY;
        if (scaleFactor > 1) {
            // Preview is taller than texture, scale y so the preview fills the view
            finalScaleY = textureHeight * scaleFactor;
            finalScaleX = textureWidth;
        } else {
            // Preview is shorter than texture, scale x so the preview fills the view
            finalScaleX = textureWidth * (1 / scaleFactor);
            finalScaleY = textureHeight;
        }

        Matrix finalScaleMatrix = new Matrix();
        finalScaleMatrix.setScale(finalScaleX, finalScaleY);
        matrix.setConcat(finalScaleMatrix, matrix);

        // Translate texture back into view space
        Matrix backToViewSpaceMatrix = new Matrix();
        // Integer division, so an odd size such as 1081 centers at 540.
        backToViewSpaceMatrix.setTranslate(textureWidth / 2, textureHeight / 2);
        matrix.setConcat(backToViewSpaceMatrix, matrix);

        mPreview.setTransform(matrix);
    }

    @Override
    public void onHostPause() {
        Log.i("SMX", "onHostPause");
        mIsPaused = true;
        startOrStopCameraIfNeeded();
    }

    @Override
    public void onHostDestroy() {
        // Going through startOrStopCameraIfNeeded with mIsPaused true closes the camera if it is
        // open, before the reader and listener are released.
        mIsPaused = true;
        startOrStopCameraIfNeeded();

        Log.i("SMX", "onHostDestroy");
        mQRCodeReader = null;
        // After this the view receives no further host lifecycle callbacks.
        mContext.removeLifecycleEventListener(this);
        mCamera.stop();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i("SMX", "onSurfaceTextureAvailable " + width + "x" + height);
        startOrStopCameraIfNeeded();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // no-op
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The preview can't go on into a released texture; the next surface starts the camera again
        mCamera.stop();
        // Returning true lets the TextureView release the SurfaceTexture once this callback
        // returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // no-op
    }

    private boolean hasCameraPermissions() {
        // Runtime permission checks apply from Android M; on older versions the permission is
        // granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
            return result == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }
}
