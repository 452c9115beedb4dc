/*
 * Runs on the IntentService worker thread. It reads the push sender id from the app's manifest
 * meta-data, requests a GCM token for that id from InstanceID, and queues a gcm_token_updated
 * event on the Service singleton. The event is queued only when the token differs from the one
 * stored in default shared preferences. Errors are logged and the intent ends without a token;
 * there is no retry.
 */
package org.telratro.sdk.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONException;
import org.telratro.sdk.api.Event;
import org.telratro.sdk.api.Service;

public class RegistrationIntentService extends IntentService {

    private static final String LOG_TAG = "SDK_PUSH_REGISTRATION";

    public RegistrationIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // GET_META_DATA is required, or ai.metaData is not filled in.
            ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data or no TelratroPushSenderId entry, no token is requested.
            String pushSenderId = ai.metaData != null ? ai.metaData.getString("TelratroPushSenderId") : null;

            if (pushSenderId != null) {
                // Blocking network call, which is acceptable here because onHandleIntent runs off
                // the main thread.
                String token = instanceID.getToken(pushSenderId, "GCM", null);

                Log.i(LOG_TAG, "Push sender id: " + pushSenderId);
                Log.i(LOG_TAG, "Push token received");
                sendToken(token);
            }
        } catch (IOException e) {
            // A failed token request only prints the stack trace, and nothing is stored.
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
    }

    // Reports the token only when it differs from the last one sent
    private void sendToken(String token) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String oldToken = sp.getString("WAZZ_SENT_TOKEN", "");
        // Equal tokens produce no event, so repeated registrations do not resend.
        if (!oldToken.equals(token)) {
            try {
                Event event = new Event("gcm_token_updated");
                event.details.put("token", token);
                Service.getInstance().addEvent(event);
                // The token is saved after the event is queued. If building the event throws,
                // nothing is saved and the next run tries again.
                sp.edit().putString("WAZZ_SENT_TOKEN", token).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
