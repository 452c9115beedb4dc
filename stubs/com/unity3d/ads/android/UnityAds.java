/*
 * Stand-in for the Unity Ads 1.x SDK, a video ad service that no registry serves. It shows no
 * video: once started with init it can show, and show reports to its listener at once that the
 * video completed without being skipped.
 */
package com.unity3d.ads.android;

import android.app.Activity;

public class UnityAds {

    private static Activity activity;
    private static IUnityAdsListener listener;

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAds.activity = activity;
        UnityAds.listener = listener;
    }

    public static void changeActivity(Activity activity) {
        UnityAds.activity = activity;
    }

    public static boolean canShow() {
        return activity != null;
    }

    public static boolean canShowAds() {
        return canShow();
    }

    public static boolean show() {
        if (!canShow()) {
            return false;
        }
        if (listener != null) {
            listener.onVideoCompleted(null, false);
        }
        return true;
    }
}
