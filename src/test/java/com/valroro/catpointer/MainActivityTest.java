/*
 * Robolectric tests of MainActivity's screens: the menu, the tile chooser and the camera screen
 * with its laser and torch. Each test builds the activity through create, start and resume, with
 * the camera flash feature present. It then clicks views by id and checks visibility, the resource
 * ids drawables were made from, the flash mode, and the intents and permission requests the
 * activity makes. Network.start first holds the SDK's background requests, so ad answers arrive
 * only when a test calls Network.run.
 */
package com.valroro.catpointer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.telratro.sdk.Network;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Network.start();
        Application app = RuntimeEnvironment.getApplication();
        // Declared so that the device counts as having a flash, which the torch tests need.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Without this the app has no camera permission, and choosing a style asks for it.
     */
    private void grantCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int imageOf(int id) {
        // Gives the resource id the view's drawable was created from, so images can be compared by
        // id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Camera camera() {
        // Read by reflection; null while the view holds no camera.
        return ReflectionHelpers.getField(activity.findViewById(R.id.camera), "mCam");
    }

    private String flashMode() {
        return camera().getParameters().getFlashMode();
    }

    @Test
    public void launchShowsTheMenuAndSetsUpThePreview() {
        assertEquals(View.VISIBLE, visibility(R.id.menu));
        assertEquals(View.INVISIBLE, visibility(R.id.choose));
        assertEquals(View.INVISIBLE, visibility(R.id.surface));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNotNull(camera());

        // The preview is set up by work posted to the main looper, so it is checked only after
        // idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View cameraView = activity.findViewById(R.id.camera);
        assertTrue(shadowOf(camera()).isPreviewing());
        // The view's laid-out width must match the width its layout params were set to.
        assertEquals(cameraView.getWidth(), cameraView.getLayoutParams().width);
    }

    @Test
    public void startShowsTheChooserAndFadesTheTilesIn() {
        click(R.id.button1_start);

        assertEquals(View.INVISIBLE, visibility(R.id.menu));
        assertEquals(View.VISIBLE, visibility(R.id.choose));
        assertEquals(View.VISIBLE, visibility(R.id.l1));
        assertEquals(View.VISIBLE, visibility(R.id.l2));
        assertEquals(R.mipmap.choose_1, imageOf(R.id.l1));
        assertEquals(R.mipmap.choose_2, imageOf(R.id.l2));
        // l5 starts fully transparent and is fully opaque after a second of looper time, so its
        // fade takes no more than 1000 ms.
        assertEquals(0f, activity.findViewById(R.id.l5).getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1f, activity.findViewById(R.id.l5).getAlpha(), 0f);
        // The ad that Start shows unlocks no style
        assertEquals(View.INVISIBLE, visibility(R.id.surface));
    }

    @Test
    public void startTriesTheInterstitialOnPressesOneAndThreeOnly() {
        // Each pass answers the pending ad request, presses Start, closes the ad, asks for a new
        // one and goes back to the menu, so every press starts from the same state.
        for (int press = 1; press <= 3; press++) {
            Network.run();
            assertTrue(activity.wazzAdvertising.isAdReady());
            click(R.id.button1_start);
            // The ad view exists only after the first and third presses.
            assertEquals(press != 2, activity.findViewById(R.id.adViewId) != null);
            activity.wazzAdvertising.closeAd();
            activity.wazzAdvertising.loadAd();
            activity.onBackPressed();
        }
    }

    @Test
    public void moreSearchesThePublisherInTheMarketApp() {
        click(R.id.button2_more);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // %26 is the encoded form of & in the publisher query.
        assertEquals("market://search?q=pub:Sample %26 Studio", intent.getDataString());
    }

    @Test
    public void moreFallsBackToTheWebWhenNoAppTakesTheMarketLink() {
        Uri web = Uri.parse("http://play.google.com/store/search?q=pub:Sample %26 Studio");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // market intent fails and only the registered web URL can be opened.
        shadowOf(activity.getApplication()).checkActivities(true);

        click(R.id.button2_more);

        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aStyleWithTheCameraPermissionShowsItsImagesOnTheCameraScreen() {
        grantCamera();
        click(R.id.button1_start);
        // l4 is chosen with the permission granted, so its laser and button images are set and the
        // camera screen replaces the chooser.
        click(R.id.l4);

        assertEquals(R.mipmap.lazer_4, imageOf(R.id.laser));
        assertEquals(R.mipmap.b_4, imageOf(R.id.button));
        assertEquals(View.VISIBLE, visibility(R.id.surface));
        assertEquals(View.INVISIBLE, visibility(R.id.choose));
    }

    @Test
    public void aStyleWithoutTheCameraPermissionAsksForIt() {
        click(R.id.button1_start);
        click(R.id.l3);

        // 108 is the request code MainActivity uses for the camera permission; the chooser stays
        // up while it waits.
        assertEquals(108, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.VISIBLE, visibility(R.id.choose));
        assertEquals(View.INVISIBLE, visibility(R.id.surface));
    }

    @Test
    public void onlyAGrantOfRequest108RecreatesTheActivity() {
        String[] camera = {Manifest.permission.CAMERA};
        // A denial, an empty result as from a cancelled request, and a grant under another code
        // must each leave the activity in place.
        activity.onRequestPermissionsResult(108, camera, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(108, new String[0], new int[0]);
        activity.onRequestPermissionsResult(7, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSame(activity, controller.get());

        activity.onRequestPermissionsResult(108, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        // The recreation is posted, so the looper is idled before the controller holds a new
        // instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
    }

    @Test
    public void aCompletedVideoAdAppliesStylesOneAndTwo() {
        grantCamera();
        click(R.id.button1_start);
        // l2 goes through the video ad path; its style is expected to be applied by the time the
        // click returns.
        click(R.id.l2);

        assertEquals(R.mipmap.lazer_2, imageOf(R.id.laser));
        assertEquals(View.VISIBLE, visibility(R.id.surface));
    }

    @Test
    public void thePointerTogglesTheLaserAndTheTorch() {
        grantCamera();
        click(R.id.button1_start);
        click(R.id.l5);

        click(R.id.pointer);
        assertEquals(View.VISIBLE, visibility(R.id.laser));
        assertEquals(View.VISIBLE, visibility(R.id.button));
        assertNotNull(activity.findViewById(R.id.laser).getAnimation());
        // The torch mode is read from the camera's current parameters.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());

        click(R.id.pointer);
        assertEquals(View.INVISIBLE, visibility(R.id.laser));
        assertEquals(View.INVISIBLE, visibility(R.id.button));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void backFromTheCameraScreenGoesToTheMenuWithTheTorchOff() {
        grantCamera();
        click(R.id.button1_start);
        click(R.id.l3);
        click(R.id.pointer);

        // Back from the camera screen turns the torch off and returns to the menu without
        // finishing the activity.
        activity.onBackPressed();

        assertEquals(View.VISIBLE, visibility(R.id.menu));
        assertEquals(View.INVISIBLE, visibility(R.id.surface));
        assertEquals(View.INVISIBLE, visibility(R.id.choose));
        assertEquals(View.INVISIBLE, visibility(R.id.laser));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnTheMenuFinishes() {
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseTurnsTheTorchOffAndReleasesTheCameraThatResumeOpensAgain() {
        grantCamera();
        click(R.id.button1_start);
        click(R.id.l3);
        click(R.id.pointer);
        Camera torch = camera();

        // Pause must turn the torch off and release the camera; stop follows, as when the app goes
        // to the background.
        controller.pause().stop();
        // The preview setup that resume put off does not open the camera again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(torch).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch.getParameters().getFlashMode());
        // After release the view holds no camera until resume opens one again.
        assertNull(camera());

        controller.start().resume();
        assertNotNull(camera());
    }
}
