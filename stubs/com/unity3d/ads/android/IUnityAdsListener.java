/*
 * Stand-in for the listener of the Unity Ads 1.x SDK, which no registry serves: only the callback
 * that UAdv uses, told when a video ad has ended.
 */
package com.unity3d.ads.android;

public interface IUnityAdsListener {
    void onVideoCompleted(String rewardItemKey, boolean rewardSkipped);
}
