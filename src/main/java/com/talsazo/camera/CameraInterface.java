/*
 * Base type for the two camera backends. It holds the frame and error callback and the preview
 * view, and exposes the texture size that each backend's start computes.
 */
package com.talsazo.camera;

import android.view.TextureView;

abstract class CameraInterface {
    public interface Callback {
        public void onFramePreview(byte[] data, int width, int height);
        public void onError(String error);
    }

    final protected Callback mCallback;
    final protected TextureView mPreview;

    /**
     * Both values stay 1 until start picks a preview size.
     */
    protected int mTextureWidth = 1;
    protected int mTextureHeight = 1;

    // Constructor
    CameraInterface(Callback callback, TextureView preview) {
        mCallback = callback;
        mPreview = preview;
    }

    int getTextureWidth() {
        return mTextureWidth;
    }

    int getTextureHeight() {
        return mTextureHeight;
    }

    abstract void start();
    abstract void stop();
    abstract boolean isCameraOpened();
}
