/*
 * Builds analytics events, each a name plus a JSON details object stamped with its creation time
 * in milliseconds. getBase64 wraps them with the Service session id into one Base64 line for
 * Connector's stat upload.
 */
package org.telratro.sdk.api;

import android.util.Base64;
import android.util.Log;

import java.util.GregorianCalendar;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Event {

    private static final String LOG_TAG = "SDK_API_EVENT";
    public String name;

    public final JSONObject details = new JSONObject();

    public Event(String name) {
        this.name = name;

        try {
            GregorianCalendar date = new GregorianCalendar();
            details.put("timestamp", date.getTimeInMillis());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error creating event: " + e.getMessage());
        }

    }

    /**
     * Returns null when encoding fails. NO_WRAP keeps the result on one line, which the "$"-joined
     * upload relies on.
     */
    public String getBase64() {
        String result = null;
        try {
            JSONObject data = new JSONObject();
            data.put("event_name", name);
            data.put("event_details", details);
            data.put("session_id", Service.getInstance().getSessionId());
            result = Base64.encodeToString(data.toString().getBytes(), Base64.NO_WRAP);
        } catch (Exception ignored) {
        }
        return result;
    }
}
