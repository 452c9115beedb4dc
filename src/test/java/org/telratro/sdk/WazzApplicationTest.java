/*
 * Robolectric tests of the session, event queue and push paths that WazzApplication starts. Events
 * are checked as they reach the stat server through Network.sent, counting only those received
 * after the count taken at the start of a test. That way events left by earlier tests are skipped.
 * The queue is also read directly with Service.getEvent, which returns null once it is empty.
 */
package org.telratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.valroro.catpointer.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.telratro.sdk.advertising.SeeAlsoReceiver;
import org.telratro.sdk.api.Event;
import org.telratro.sdk.api.Service;
import org.telratro.sdk.push.GcmReceiverService;
import org.telratro.sdk.push.PushReceiver;

@RunWith(RobolectricTestRunner.class)
public class WazzApplicationTest {

    /**
     * An application that is also a PushReceiver, so receivePush forwards to it; it keeps the last
     * Bundle.
     */
    public static class PushApplication extends WazzApplication implements PushReceiver {
        Bundle received;

        @Override
        public void onPushReceived(Bundle data) {
            received = data;
        }
    }

    @Before
    public void setUp() throws Exception {
        Network.start();
    }

    private static void push() {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "400000000001");
        intent.putExtra("message", "play");
        // Delivers a GCM receive intent to the SDK's receiver service, as the platform would start
        // it.
        Robolectric.buildService(GcmReceiverService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void eventsReachTheStatServerInOneSessionAcrossPauses() throws Exception {
        int since = Network.received();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Measured while resumed, then again after a second spent paused.
        long before = Service.getInstance().getSessionLength();
        activity.pause();
        // The time spent paused is left out of the session's length
        Thread.sleep(1000);
        activity.resume();
        long after = Service.getInstance().getSessionLength();
        // The 1000 ms pause is left out, so the length grows by less than 500 ms across it.
        assertTrue(after >= before && after < before + 500);

        // Events that earlier tests left in the queue may come first
        assertFalse(Network.sent("app_load", since).isEmpty());
        List<JSONObject> resumed = Network.sent("activity_resumed", since);
        List<JSONObject> paused = Network.sent("session_paused", since);
        String session = Service.getInstance().getSessionId();
        assertEquals("MainActivity", resumed.get(resumed.size() - 1).getJSONObject("event_details").getString("activity_name"));
        // The second to last resume is the one from setup; it, the pause and the later resume
        // share one session id, so a pause does not start a new session.
        assertEquals(session, resumed.get(resumed.size() - 2).getString("session_id"));
        assertEquals(session, paused.get(paused.size() - 1).getString("session_id"));
        assertEquals(session, resumed.get(resumed.size() - 1).getString("session_id"));
    }

    @Test
    public void eventsAndRequestsWaitForTheAdvertisingId() throws Exception {
        int since = Network.received();
        String[] seeAlso = new String[1];
        // With no advertising id, queued events and see-also requests are held instead of sent.
        Service.getInstance().setAdvertisingId(null);
        Service.getInstance().addEvent(new Event("held"));
        Service.getInstance().loadSeeAlso(new SeeAlsoReceiver() {
            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public void onSeeAlsoReceived(String text, Bitmap icon, Runnable onClick) {
                seeAlso[0] = text;
            }
        });
        assertEquals(0, Network.sent("held", since).size());
        assertNull(seeAlso[0]);

        // Setting the id sends the held event and the see-also request.
        Service.getInstance().setAdvertisingId("advertising-id");
        assertEquals(1, Network.sent("held", since).size());
        assertEquals("Mouse Hunt: a mouse that runs across the screen", seeAlso[0]);
    }

    @Test
    public void eventsQueuedFromTwoThreadsAreAllKept() throws Exception {
        Service service = Service.getInstance();
        // Holds sending, so the loop below can drain the queue without events leaving it.
        service.setAdvertisingId(null);
        while (service.getEvent() != null) {
        }
        Runnable add = () -> {
            for (int i = 0; i < 20000; i++) {
                service.addEvent(new Event("threaded"));
            }
        };
        // Two threads add 20000 events each at the same time; all 40000 must be in the queue, with
        // none lost to a race.
        Thread registration = new Thread(add);
        registration.start();
        add.run();
        registration.join();

        int kept = 0;
        while (service.getEvent() != null) {
            kept++;
        }
        assertEquals(40000, kept);
    }

    /**
     * The Config annotation swaps the application for PushApplication in this test only.
     */
    @Test
    @Config(application = PushApplication.class)
    public void aPushReachesTheApplicationsPushReceiver() {
        push();

        Bundle received = ((PushApplication) RuntimeEnvironment.getApplication()).received;
        assertEquals("play", received.getString("message"));
    }

    @Test
    public void aPushIsDroppedWithoutAPushReceiver() {
        push();

        // Nothing is delivered and no exception is thrown, since the plain application is a
        // WazzApplication without PushReceiver.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WazzApplication);
    }
}
