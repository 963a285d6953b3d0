package com.talsazo.camera;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Follows a display's rotation: each time the device turns, it reads the display's rotation again
 * and, when that has changed, reports it in degrees (0, 90, 180 or 270).
 */
abstract class DisplayOrientationDetector {
    private final OrientationEventListener mOrientationEventListener;
    private Display mDisplay;
    private int mLastKnownDisplayOrientation = 0;

    DisplayOrientationDetector(Context context) {
        mOrientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int deviceOrientation) {
                // A device lying flat reports ORIENTATION_UNKNOWN, and a null display means
                // disabled or never enabled, so there is no rotation to read.
                if (deviceOrientation == ORIENTATION_UNKNOWN || mDisplay == null) {
                    return;
                }
                int displayOrientation = rotationDegrees(mDisplay);
                // The device angle changes by small steps, so most callbacks end here; only a
                // change of the display's rotation is reported.
                if (displayOrientation != mLastKnownDisplayOrientation) {
                    mLastKnownDisplayOrientation = displayOrientation;
                    onDisplayOrientationChanged(displayOrientation, deviceOrientation);
                }
            }
        };
    }

    /** Starts following the given display; a null display is not followed. */
    void enable(Display display) {
        // enable(null) does not stop a listener left running by an earlier enable; the null check
        // in the callback keeps it silent.
        mDisplay = display;
        if (display == null) {
            return;
        }
        // Seeding from the display keeps the first device event from reporting the rotation it
        // already had.
        mLastKnownDisplayOrientation = rotationDegrees(display);
        mOrientationEventListener.enable();
    }

    void disable() {
        mOrientationEventListener.disable();
        // Cleared after the listener stops, so a callback still in flight returns at the null
        // check.
        mDisplay = null;
    }

    int getLastKnownDisplayOrientation() {
        return mLastKnownDisplayOrientation;
    }

    /** Called when the device turned and the display's rotation changed. */
    public abstract void onDisplayOrientationChanged(int displayOrientation, int deviceOrientation);

    private static int rotationDegrees(Display display) {
        switch (display.getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            // ROTATION_0, and any value not listed, counts as 0 degrees.
            default: return 0;
        }
    }
}
