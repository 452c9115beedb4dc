/*
 * Reads the SDK token from the manifest meta-data, then starts Service with it, the package name
 * and the default locale's language. It sets the instance id as the advertising id, starts push
 * registration and registers lifecycle callbacks. Those callbacks pass only resumes and pauses of
 * WazzTrackedActivity activities on to Service; every other activity and callback is ignored.
 * receivePush forwards a push Bundle only when a subclass also implements PushReceiver.
 */
package org.telratro.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.util.Locale;

import org.json.JSONException;
import org.telratro.sdk.api.Event;
import org.telratro.sdk.api.Service;
import org.telratro.sdk.push.PushReceiver;
import org.telratro.sdk.push.RegistrationIntentService;

/**
 * Starts the SDK: Service with the manifest's TelratroToken, the advertising id of this install and
 * push registration. Resumes and pauses of WazzTrackedActivity activities make up the session.
 */
public class WazzApplication extends Application {

    private static final String LOG_TAG = "SDK_APPLICATION";

    @Override
    public void onCreate() {
        super.onCreate();

        String token = null;
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data block or no TelratroToken key, token stays null and Service is
            // still started with it.
            token = ai.metaData != null ? ai.metaData.getString("TelratroToken") : null;
        } catch (PackageManager.NameNotFoundException e) {
            // The error is only logged; init below still runs, with a null token.
            Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }

        Service.getInstance().init(token, getPackageName(), Locale.getDefault().getLanguage());
        // Service holds events and requests until an advertising id is set, as WazzApplicationTest
        // shows, so setting it here releases them.
        Service.getInstance().setAdvertisingId(InstanceID.getInstance(this).getId());

        startService(new Intent(this, RegistrationIntentService.class));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof WazzTrackedActivity) {
                    // The session resumes before the event is queued, so the event carries the
                    // resumed session's id.
                    Service.getInstance().resumeSession();
                    try {
                        Event event = new Event("activity_resumed");
                        // JSONObject.put throws the checked JSONException, which is caught below
                        // so that a failed event does not break the resume.
                        event.details.put("activity_name", ((WazzTrackedActivity) activity).getActivityName());
                        Service.getInstance().addEvent(event);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Error creating event: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity instanceof WazzTrackedActivity) {
                    Service.getInstance().pauseSession();
                }
            }

            // The remaining callbacks are required by ActivityLifecycleCallbacks and do nothing.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Hands a push message to the application when it implements PushReceiver; otherwise the
     * message is dropped.
     */
    public void receivePush(Bundle data) {
        // The check is on the runtime class, so only a subclass that implements PushReceiver
        // receives pushes.
        if (this instanceof PushReceiver) {
            ((PushReceiver) this).onPushReceived(data);
        }
    }
}
