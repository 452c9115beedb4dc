package org.telratro.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.telratro.sdk.advertising.AdReceiver;
import org.telratro.sdk.advertising.AdViewGenerator;
import org.telratro.sdk.advertising.layout.AbstractLayout;
import org.telratro.sdk.api.Service;

/**
 * Interstitial ads over one activity. loadAd asks the ad server for an ad; once it has arrived and
 * its view is built, isAdReady holds and showAd puts it over the activity's content. closeAd and
 * removeAd take it down again.
 */
public class WazzAdvertising implements AdReceiver {

    private final Activity activity;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The layout of the ad that has arrived and is not shown yet
    private AbstractLayout readyLayout;

    public WazzAdvertising(Activity activity) {
        this.activity = activity;
    }

    public Activity getContext() {
        return activity;
    }

    public void loadAd() {
        Service.getInstance().loadAd(this, activity.getResources().getConfiguration().orientation, false);
    }

    @Override
    public void onAdReceived(final JSONObject jsonObject) {
        // Arrives on the request's worker thread; views are built on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                readyLayout = AdViewGenerator.getLayout(jsonObject, WazzAdvertising.this);
            }
        });
    }

    public boolean isAdReady() {
        return readyLayout != null;
    }

    public void showAd() {
        if (readyLayout == null) {
            return;
        }
        View view = readyLayout.getView();
        readyLayout = null;
        activity.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Focused, so that the back key reaches the layout's own handler
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    public void closeAd() {
        removeAd();
    }

    public void removeAd() {
        // The page's calls come on a WebView thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.findViewById(R.id.adViewId);
                if (view != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }
}
