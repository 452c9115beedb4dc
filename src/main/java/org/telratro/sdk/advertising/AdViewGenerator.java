/*
 * Turns an ad JSON object into a ready layout. The "type" field picks the layout class, and that
 * layout gets the data and builds its view before it is returned.
 */
package org.telratro.sdk.advertising;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.telratro.sdk.WazzAdvertising;
import org.telratro.sdk.advertising.layout.AbstractLayout;
import org.telratro.sdk.advertising.layout.DefaultLayout;

public class AdViewGenerator {

    private static final String LOG_TAG = "SDK_AD_VIEW_GENERATOR";

    public static AbstractLayout getLayout(JSONObject jsonObject, WazzAdvertising wazzAdvertising) {

        AbstractLayout result = null;
        String type = "";

        try {
            type = jsonObject.getString("type");
            // Only "default" is known. Any other type, a missing type field or an exception while
            // building the view is logged and leaves result null, so callers must handle null.
            switch (type) {
                case "default":
                    result = new DefaultLayout(wazzAdvertising);
                    result.setData(jsonObject);
                    result.preloadView();
                    break;
                default:
                    throw new Exception(type);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to build ad view: " + e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unknown ad type: " + e.getMessage());
        }

        return result;

    }

}
