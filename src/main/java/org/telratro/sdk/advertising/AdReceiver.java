/*
 * Receives the ad JSON from Connector.loadAd, on a background thread.
 */
package org.telratro.sdk.advertising;

import org.json.JSONObject;

public interface AdReceiver {

    public void onAdReceived(JSONObject jsonObject);

}
