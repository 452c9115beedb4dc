/*
 * Drives the CameraView of a Robolectric-built MainActivity against shadow cameras: switching
 * between back and front, and the Bitmap a shot hands to the callback. Shots are made by feeding
 * preview frames to the open camera through its shadow. The matrix each shot was drawn with is
 * read back from the shadow bitmaps.
 */
package com.valroro.catpointer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.telratro.sdk.Network;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    private CameraView cameraView;
    private final List<Bitmap> shots = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Network.start();
        // Only the back camera is registered here; tests that need a front camera add it.
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        cameraView = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.camera);
        // Lets the work the activity posted to the main looper run, which sets up the preview.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        cameraView.setCallback(shots::add);
    }

    private static void addCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(facing, info);
    }

    private Bitmap shoot() {
        // mCam is the camera the view holds open.
        Camera camera = ReflectionHelpers.getField(cameraView, "mCam");
        // A 640×480 frame at 1.5 bytes per pixel is 460800 bytes; this frame comes before shot(),
        // so it must produce no shot.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        cameraView.shot();
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // Exactly one frame, the one after shot(), was turned into a shot.
        assertEquals(1, shots.size());
        return shots.remove(0);
    }

    @Test
    public void toggleCameraSwitchesBetweenBackAndFront() {
        cameraView.toggleCamera();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        cameraView.toggleCamera();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void setFrontCameraTakesTheFrontOnlyWhenThereAreTwo() {
        cameraView.setFrontCamera();
        cameraView.resumeCamera();
        // With only one camera registered, asking for the front leaves the back camera open.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        cameraView.setFrontCamera();
        cameraView.resumeCamera();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    /**
     * Where the turn of the shot's frame takes the point (1, 0).
     */
    private static float[] turnOfOne(Bitmap shot) {
        Matrix matrix = shadowOf(shadowOf(shot).getCreatedFromBitmap()).getCreatedFromMatrix();
        float[] point = {1, 0};
        matrix.mapPoints(point);
        // Rounding drops float error from the mapping, so exact comparisons can be used.
        return new float[]{Math.round(point[0]), Math.round(point[1])};
    }

    @Test
    public void aShotIsTheNextFrameTurnedAndScaledToTheView() {
        Bitmap shot = shoot();

        assertEquals(cameraView.getWidth(), shot.getWidth());
        assertEquals(cameraView.getHeight(), shot.getHeight());
        // (1, 0) going to (0, 1) is a quarter turn of the frame.
        assertArrayEquals(new float[]{0, 1}, turnOfOne(shot), 0f);
    }

    @Test
    public void frontCameraShotsAreMirrored() {
        cameraView.toggleCamera();

        // The front frame is turned and flipped, so (1, 0) lands on (0, −1), opposite to the back
        // camera's result.
        assertArrayEquals(new float[]{0, -1}, turnOfOne(shoot()), 0f);
    }
}
