/*
 * Checks under Robolectric that RegistrationIntentService fetches a push token and queues one
 * "gcm_token_updated" event per new token. Each test starts Network, notes where its record
 * stands, runs the service through register(), then inspects what Network.sent reports after that
 * point.
 */
package org.telratro.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telratro.sdk.Network;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    private Application app;
    /**
     * Value of Network.received() taken in setUp, passed to Network.sent so a test counts only
     * what followed it.
     */
    private int since;

    @Before
    public void setUp() throws Exception {
        Network.start();
        since = Network.received();
        app = RuntimeEnvironment.getApplication();
    }

    private void register() {
        RegistrationIntentService service = Robolectric.buildIntentService(RegistrationIntentService.class).create().get();
        service.onHandleIntent(new Intent(app, RegistrationIntentService.class));
    }

    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void theSdkRegistersAndQueuesEachNewTokenOnce() throws Exception {
        // App start must already have launched the registration service, before either register()
        // call.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        register();
        // A second run with the same token must queue nothing new, hence exactly one update.
        register();

        List<JSONObject> updates = Network.sent("gcm_token_updated", since);
        assertEquals(1, updates.size());
        // The InstanceID stub keeps each token under its sender id and scope, so asking again with
        // "GCM" returns the token the service got.
        String token = InstanceID.getInstance(app).getToken(metaData().getString("TelratroPushSenderId"), "GCM", null);
        assertEquals(token, updates.get(0).getJSONObject("event_details").getString("token"));
    }

    @Test
    public void noTokenIsAskedForWithoutTheSenderId() throws Exception {
        // Edits the package's own metadata, so the service finds no sender id.
        metaData().remove("TelratroPushSenderId");

        register();

        assertEquals(0, Network.sent("gcm_token_updated", since).size());
    }
}
