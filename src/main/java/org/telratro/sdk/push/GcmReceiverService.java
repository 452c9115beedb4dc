/*
 * Passes each received push payload to the application when it is a WazzApplication; otherwise the
 * message is ignored.
 */
package org.telratro.sdk.push;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import org.telratro.sdk.WazzApplication;

public class GcmReceiverService extends GcmListenerService {

    private static final String LOG_TAG = "SDK_GCM_RECEIVER";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        if (getApplication() instanceof WazzApplication) {
            ((WazzApplication) getApplication()).receivePush(data);
        }
    }
}
