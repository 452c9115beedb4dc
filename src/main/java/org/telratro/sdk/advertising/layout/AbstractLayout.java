/*
 * Base for ad layouts that turn the held ad JSON and WazzAdvertising owner into a View. setData
 * must come before preloadView or getView, since those read adInfo.
 */
package org.telratro.sdk.advertising.layout;

import android.view.View;

import org.json.JSONObject;
import org.telratro.sdk.WazzAdvertising;

@SuppressWarnings("unused")
public abstract class AbstractLayout {

    protected JSONObject adInfo;

    protected WazzAdvertising wazzAdvertising;

    public AbstractLayout(WazzAdvertising wazzAdvertising) {
        this.wazzAdvertising = wazzAdvertising;
    }

    public void setWazzAdvertising(WazzAdvertising wazzAdvertising) {
        this.wazzAdvertising = wazzAdvertising;
    }

    public void setData(JSONObject jsonObject) {
        adInfo = jsonObject;
    }

    public abstract View getView();
    public abstract void preloadView();
}
