/*
 * Puts the images of the ad-gated tiles on their views and shows a Unity video ad for a tile. When
 * that ad completes without being skipped, the callback's onAdFinished gets the tile's number, so
 * that its style is applied. An ad shown with UnityAds.show() elsewhere unlocks no tile.
 */
package com.valroro.catpointer;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class UAdv implements IUnityAdsListener {

    private static final String GAME_ID = "catpointer";

    public interface UAdvCallback {
        void onAdFinished(int cat);
    }

    private Activity activity;
    private Context context;
    private UAdvCallback callback;

    /**
     * Image and view ids of the tiles, in the order addIDs registered them.
     */
    private int[] imageIds, viewIds;
    private int count = 0;

    /**
     * The tile whose ad is showing, or -1 when no tile asked for the ad.
     */
    private int pendingCat = -1;

    public UAdv(Activity activity, Context context, UAdvCallback callback, int tiles) {
        this.activity = activity;
        this.context = context;
        this.callback = callback;
        imageIds = new int[tiles];
        viewIds = new int[tiles];
        UnityAds.init(activity, GAME_ID, this);
    }

    public void addIDs(int imageId, int viewId) {
        imageIds[count] = imageId;
        viewIds[count] = viewId;
        count++;
    }

    public void commitIDs() {
        for (int i = 0; i < count; i++) {
            ((ImageView) activity.findViewById(viewIds[i])).setImageDrawable(
                    ContextCompat.getDrawable(context, imageIds[i]));
        }
    }

    public void showUnityAd(int cat) {
        if (UnityAds.canShow()) {
            pendingCat = cat;
            UnityAds.show();
        }
    }

    public void onResume() {
        UnityAds.changeActivity(activity);
    }

    @Override
    public void onVideoCompleted(String rewardItemKey, boolean rewardSkipped) {
        int cat = pendingCat;
        pendingCat = -1;
        if (cat >= 0 && !rewardSkipped) {
            callback.onAdFinished(cat);
        }
    }
}
