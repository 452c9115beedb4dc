/*
 * A full-screen portrait activity that moves through three screens: a menu, a chooser of five
 * pointer styles, and a camera screen. On the camera screen, tapping the pointer toggles a laser
 * image together with the device torch. The Start button tries an interstitial on every other
 * press, fades in the tiles and shows l1 and l2 only when UnityAds can show. Tiles l3 to l5 call
 * setOverlay directly. Tiles l1 and l2 go through uAdv, whose onAdFinished callback calls
 * setOverlay with cat+1. setOverlay needs the camera permission, and the permission result
 * recreates the activity. The lifecycle methods turn the torch off and release and reopen the
 * CameraView. Back returns to the menu.
 */
package com.valroro.catpointer;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.unity3d.ads.android.UnityAds;

import org.telratro.sdk.WazzAdvertising;
import org.telratro.sdk.WazzTrackedActivity;

public class MainActivity extends AppCompatActivity implements WazzTrackedActivity, CameraView.CameraViewCallback, UAdv.UAdvCallback {

    private SFun sFun;
    public GAdv adV;
    private CameraView camera;
    private UAdv uAdv;

    private Animation alphaAnimation;

    private Handler handler = new Handler();

    public WazzAdvertising wazzAdvertising;

    /**
     * Counts Start presses; showAD tries an ad only on even counts.
     */
    private int countGames=0;

    /**
     * Display size in pixels, recorded once in onCreate.
     */
    private int displayh,displayw;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView or the framework throws, which is
        // why it is the first step.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Locked to portrait, so CameraView always takes its 90-degree display branch.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sFun = new SFun(this);
        adV = new GAdv(this);

        wazzAdvertising = new WazzAdvertising(this);
        wazzAdvertising.loadAd();

        // Images choose_1 and choose_2 are registered for tiles l1 and l2 in that order. The
        // tiles' click handlers pass 0 and 1 to showUnityAd.
        uAdv = new UAdv(this,this,this,2);
        uAdv.addIDs(R.mipmap.choose_1, R.id.l1);
        uAdv.addIDs(R.mipmap.choose_2, R.id.l2);
        uAdv.commitIDs();

        camera = findViewById(R.id.camera);
        // No camera is open yet at this point, so this setup returns without effect. The camera is
        // first opened in onResume.
        camera.open();
        camera.setCallback(this);


        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayh = displaymetrics.heightPixels;
        displayw = displaymetrics.widthPixels;

        findViewById(R.id.button1_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showAD();

                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                findViewById(R.id.choose).setVisibility(View.VISIBLE);

                // Durations of 200 to 1000 ms make the tiles finish fading one after another.
                YoYo.with(Techniques.FadeIn).duration(200).delay(0).playOn(findViewById(R.id.l1));
                YoYo.with(Techniques.FadeIn).duration(400).delay(0).playOn(findViewById(R.id.l2));
                YoYo.with(Techniques.FadeIn).duration(600).delay(0).playOn(findViewById(R.id.l3));
                YoYo.with(Techniques.FadeIn).duration(800).delay(0).playOn(findViewById(R.id.l4));
                YoYo.with(Techniques.FadeIn).duration(1000).delay(0).playOn(findViewById(R.id.l5));


                // l1 and l2 are shown only when UnityAds.canShow() holds, and in that case an ad
                // is also shown straight away.
                if(UnityAds.canShow()){
                    findViewById(R.id.l1).setVisibility(View.VISIBLE);
                    findViewById(R.id.l2).setVisibility(View.VISIBLE);
                }
                else{
                    findViewById(R.id.l1).setVisibility(View.INVISIBLE);
                    findViewById(R.id.l2).setVisibility(View.INVISIBLE);
                }
                if(UnityAds.canShow()) {
                    UnityAds.show();
                }
            }
        });

        // Opens a store search in the market app. If no activity handles that scheme, an
        // ActivityNotFoundException sends the same search to a web URL instead.
        findViewById(R.id.button2_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:Sample %26 Studio")
                    ));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/search?q=pub:Sample %26 Studio")
                    ));
                }
            }
        });

        // l1 and l2 do not set an overlay here. The overlay comes later, through onAdFinished.
        findViewById(R.id.l1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uAdv.showUnityAd(0);
            }
        });
        findViewById(R.id.l2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uAdv.showUnityAd(1);
            }
        });


        // Styles 3 to 5 need no ad and apply at once.
        findViewById(R.id.l3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOverlay(3);
            }
        });

        findViewById(R.id.l4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOverlay(4);
            }
        });


        findViewById(R.id.l5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOverlay(5);
            }
        });

        // Loaded once and reused by every pointer tap. With fillAfter the laser keeps the final
        // frame of the fade.
        alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.button_fade);
        alphaAnimation.setFillAfter(true);
    }

    /**
     * Code 108 matches the request made in setOverlay. On grant, recreate restarts the activity
     * without calling setOverlay, so the style has to be chosen again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 108: {

                // An empty result (for example a cancelled request) or a denial does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    recreate();


                }
                return;
            }

        }
    }

    /**
     * The overlay number selects drawables by name, for example 3 gives lazer_3 and b_3 from
     * mipmap.
     */
    private void setOverlay(int overlay) {

        // Without the permission it only asks for it and returns, leaving the screens unchanged.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    108);

        } else {


            int resID = getResources().getIdentifier("lazer_" + overlay, "mipmap", getPackageName());
            ((ImageView) findViewById(R.id.laser)).setImageResource(
                    resID
            );

            resID = getResources().getIdentifier("b_" + overlay, "mipmap", getPackageName());
            ((ImageView) findViewById(R.id.button)).setImageResource(
                    resID
            );

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.button).getLayoutParams();
            // The bottom margin is 27.5% of the pointer height; a 400 px pointer gives 110 px.
            params.setMargins(0, 0, 0, (int) (0.275f * findViewById(R.id.pointer).getHeight()));
            findViewById(R.id.button).setLayoutParams(params);


            // Stops any fade still running from an earlier selection.
            findViewById(R.id.laser).clearAnimation();
            // The listener is replaced on every call. The laser's visibility is the toggle state,
            // and the torch follows it.
            findViewById(R.id.pointer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (findViewById(R.id.laser).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.laser).clearAnimation();
                        findViewById(R.id.laser).setVisibility(View.INVISIBLE);
                        findViewById(R.id.button).setVisibility(View.INVISIBLE);
                        camera.enableFlash(false);
                    } else {
                        findViewById(R.id.laser).setVisibility(View.VISIBLE);
                        findViewById(R.id.button).setVisibility(View.VISIBLE);
                        findViewById(R.id.laser).setAnimation(alphaAnimation);
                        camera.enableFlash(true);
                    }
                }
            });
            // Swaps the chooser for the camera screen.
            findViewById(R.id.surface).setVisibility(View.VISIBLE);
            findViewById(R.id.choose).setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onPause(){
        // The torch goes off before the camera is released.
        camera.enableFlash(false);
        if(camera!=null)
            camera.onPause();
        // A preview setup that onResume put off would open the camera again.
        handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    public void onStop() {
        // After onPause has released the camera, these calls only record false. The next opened
        // camera therefore starts with the torch off.
        camera.enableFlash(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        camera.enableFlash(false);
    }

    private void showAD() {

        // Counts 0, 2, 4 (presses 1, 3, 5) try the ad. The count rises whether or not an ad was
        // ready.
        if(countGames%2==0){
            if(wazzAdvertising.isAdReady()){
                wazzAdvertising.showAd();
            }
        }
        countGames++;
    }

    @Override
    public void onBackPressed() {

        // A hidden menu means the chooser or the camera screen is showing. Both are reset to the
        // menu and the torch goes off; otherwise the default back action runs.
        if(findViewById(R.id.menu).getVisibility()==View.INVISIBLE) {

            findViewById(R.id.surface).setVisibility(View.INVISIBLE);
            findViewById(R.id.choose).setVisibility(View.INVISIBLE);
            findViewById(R.id.laser).setVisibility(View.INVISIBLE);
            findViewById(R.id.button).setVisibility(View.INVISIBLE);
            camera.enableFlash(false);
            findViewById(R.id.menu).setVisibility(View.VISIBLE);
            if(UnityAds.canShow()&&UnityAds.canShowAds()){
                UnityAds.show();
            }
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onResume(){
        // camera.onResume opens the camera. After 500 ms, resumeCamera closes it, reopens the same
        // facing and runs the preview setup, which reads the view's current width and height.
        if(camera!=null)
            camera.onResume();
        uAdv.onResume();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                camera.resumeCamera();
            }
        },500);

        super.onResume();
    }

    @Override
    public void OnShot(Bitmap b) {

    }

    @Override
    public void onAdFinished(int cat) {
        // cat 0 gives overlay 1 and cat 1 gives overlay 2.
        setOverlay(cat+1);
    }

    @Override
    public String getActivityName() {
        // Fixed name returned to satisfy WazzTrackedActivity.
        return "MainActivity";
    }
}
