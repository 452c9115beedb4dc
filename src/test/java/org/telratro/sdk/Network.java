/*
 * Test helper: the stand-in ad network, with AsyncTasks held until a test runs them, so that each
 * request has been answered before the main looper is idled.
 */
package org.telratro.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telratro.adnetwork.AdNetworkServer;
import org.telratro.sdk.api.Service;

public final class Network {

    private static PausedExecutorService requests;

    public static AdNetworkServer start() throws Exception {
        requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        return AdNetworkServer.start();
    }

    /**
     * Runs the requests made so far, then what their answers posted to the main thread.
     */
    public static void run() {
        requests.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * How many events the stat server has received.
     */
    public static int received() throws Exception {
        return AdNetworkServer.start().events().size();
    }

    /**
     * Flushes the event queue and gives the events of the given name that have reached the stat
     * server since it had received the given number, oldest first.
     */
    public static List<JSONObject> sent(String name, int since) throws Exception {
        Service.getInstance().flushEvents();
        run();
        List<JSONObject> events = new ArrayList<>();
        List<JSONObject> received = AdNetworkServer.start().events();
        for (JSONObject event : received.subList(since, received.size())) {
            if (event.getString("event_name").equals(name)) {
                events.add(event);
            }
        }
        return events;
    }
}
