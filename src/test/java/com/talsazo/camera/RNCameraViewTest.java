/*
 * Tests RNCameraView as made by the RNCamera manager: QR codes in preview frames sent as
 * onBarCodeRead, mount errors with no permission or no camera, the camera released on pause,
 * destroy and surface loss and opened again on resume or a new surface, and the preview transform
 * following the display's rotation. Each test builds a new Host; a camera must be registered with
 * ShadowCamera, and the permission granted, before the view is made. The view's camera is read
 * through Host.openCamera, which is null whenever none is open.
 */
package com.talsazo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talsazo.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class RNCameraViewTest {
    private Host host;

    @Before
    public void createHost() {
        host = new Host(event -> { });
    }

    /**
     * Registers camera id 0 as facing back, the camera the view opens.
     */
    private static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** A camera view made by the package's manager, given its surface, with the host resumed. */
    private RNCameraView resumedView(boolean permission) {
        // The permission must be granted before the view is made and resumed, or the mount fails.
        if (permission) {
            shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        RNCameraView view = host.createView("RNCamera");
        // The surface comes before the resume, as resumedView does in the example as well.
        Host.giveSurface(view);
        host.reactContext.onHostResume(host.activity);
        host.idle();
        return view;
    }

    @Test
    public void aFrameWithAQrCodeSendsBarCodeRead() throws Exception {
        addBackCamera();
        RNCameraView view = resumedView(true);
        Camera camera = Host.openCamera(view);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame, all zero: width times height luminance bytes plus half as many for
        // chroma.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        shadowOf(camera).invokePreviewCallback(frame);
        host.idle();
        // A blank frame decodes to nothing, so no event is sent at all.
        assertTrue(host.bridge.events.isEmpty());

        // Light on dark: the scanner inverts the frame before it decodes
        BitMatrix code = new QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 200, 200);
        // Draws the 200x200 code at the frame's top left, one row per size.width bytes, which
        // needs a preview of at least 200x200.
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                frame[y * size.width + x] = code.get(x, y) ? (byte) 255 : 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        host.idle();
        assertEquals("hello", host.lastEvent(view, "onBarCodeRead").getString("data"));
        // byte mode (4), length 5, then the text's bytes
        assertTrue(host.lastEvent(view, "onBarCodeRead").getString("rawData").startsWith("40568656c6c6f"));
        // The list was empty before this frame, so its first event is the barcode, aimed at the
        // view's tag.
        assertEquals(view.getId(), host.bridge.events.get(0).target());
    }

    @Test
    public void withoutPermissionNoCameraOpens() {
        addBackCamera();
        RNCameraView view = resumedView(false);
        assertNull(Host.openCamera(view));
        // No camera opens and the mount error names the missing permission.
        assertEquals("Camera permissions not granted - component could not be rendered.", host.lastEvent(view, "onMountError").getString("message"));
    }

    @Test
    public void withoutACameraTheMountFails() {
        RNCameraView view = resumedView(true);
        // No camera info was registered, so opening fails and the mount reports it.
        assertEquals("Couldn't open the camera: No camera is available", host.lastEvent(view, "onMountError").getString("message"));
    }

    @Test
    public void pauseDestroyAndALostSurfaceReleaseTheCamera() {
        addBackCamera();
        RNCameraView view = resumedView(true);
        Camera first = Host.openCamera(view);
        // Pausing releases the camera and clears it; resuming opens a new one.
        host.reactContext.onHostPause();
        assertTrue(shadowOf(first).isReleased());
        assertNull(Host.openCamera(view));
        host.reactContext.onHostResume(host.activity);
        Camera second = Host.openCamera(view);
        assertNotNull(second);

        // the surface goes and a new one comes while the host stays resumed
        TextureView preview = (TextureView) view.getChildAt(0);
        // Losing the surface releases the camera while the host stays resumed; a new surface opens
        // a camera that is not released.
        preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(preview.getSurfaceTexture());
        assertTrue(shadowOf(second).isReleased());
        Host.giveSurface(view);
        assertFalse(shadowOf(Host.openCamera(view)).isReleased());
        // Destroying the host leaves no camera open.
        host.reactContext.onHostDestroy();
        assertNull(Host.openCamera(view));
    }

    @Test
    public void thePreviewFollowsTheDisplaysRotation() {
        // An accelerometer lets DisplayOrientationDetector's OrientationEventListener get device
        // orientation events.
        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        addBackCamera();
        RNCameraView view = resumedView(true);
        TextureView preview = (TextureView) view.getChildAt(0);
        Matrix upright = preview.getTransform(null);
        // An upright preview has no skew in its transform.
        assertEquals(0f, values(upright)[Matrix.MSKEW_X], 0f);

        // Set before the sensor event: the detector reads the display's rotation only when an
        // event comes, sees 90 instead of its last 0, and reports the change.
        shadowOf(view.getDisplay()).setRotation(Surface.ROTATION_90);
        // gravity along the device's x axis: it lies on its side
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {9.81f, 0f, 0f}).build());
        Matrix turned = preview.getTransform(null);
        // A nonzero skew shows the preview was turned to follow the display.
        assertNotEquals(0f, values(turned)[Matrix.MSKEW_X], 0f);
    }

    /**
     * The matrix's nine values, row by row, so entries can be read by Matrix's index constants.
     */
    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }
}
