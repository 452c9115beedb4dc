/*
 * Singleton that collects analytics events, tracks a session id with its active time, and defers
 * ad requests until both the connector and the advertising id exist. Events go into a concurrent
 * queue and are sent in one batch by a scheduled flush every five seconds, but only once an
 * advertising id is known. loadAd and loadSeeAlso either call the connector directly or store
 * their arguments in onInitQueue. onInit replays that queue and runs from whichever of init or
 * setAdvertisingId completes the pair.
 */
package org.telratro.sdk.api;

import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.telratro.sdk.advertising.AdReceiver;
import org.telratro.sdk.advertising.SeeAlsoReceiver;

public class Service {

    private static final String LOG_TAG = "SDK_API_SERVICE";

    /**
     * Created eagerly; getInstance always returns this one object.
     */
    private static Service ourInstance = new Service();

    private Connector connector;

    /**
     * addEvent can run on any caller's thread while the scheduled sender drains the queue, so a
     * concurrent queue is used.
     */
    private Queue<Event> eventQueue = new ConcurrentLinkedQueue<>();

    // Tasks requested before the advertising id and connector were available
    private Queue<AbstractMap.SimpleEntry<String, Map<String, Object>>> onInitQueue = new LinkedList<>();

    /**
     * Single thread that runs flushEvents on the schedule set up in init.
     */
    private ScheduledExecutorService messageSenderThread = Executors.newSingleThreadScheduledExecutor();

    private String sessionId;

    /**
     * sessionLength sums the finished intervals. sessionStartTime marks the start of the current
     * one, and is 0 while the session is paused.
     */
    private long sessionStartTime, sessionLength = 0;

    private String packageName, locale, advertisingId;

    private Service() {}

    public static Service getInstance() {
        return ourInstance;
    }

    public void init(String token, String packageName, String locale) {
        Log.i(LOG_TAG, "Init");

        this.packageName = packageName;
        this.locale = locale;

        connector = new Connector(token, packageName, locale);

        // Starts the session clock; an existing session id is kept.
        resumeSession();

        // The first flush runs 5 seconds after init, then every 5 seconds.
        messageSenderThread.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                flushEvents();
            }
        }, 5, 5, TimeUnit.SECONDS);

        // If setAdvertisingId ran before init, the connector was null then, so the stored tasks
        // were not replayed; replay them now.
        if (advertisingId != null) {
            onInit();
        }

        Event appLoadEvent = new Event("app_load");

        addEvent(appLoadEvent);
    }

    public void resumeSession() {
        // The id is created once and survives pause and resume, so resumed time counts toward the
        // same session.
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        sessionStartTime = System.currentTimeMillis();
    }

    public long getSessionLength() {
        // Example: 3000 ms already summed and resumed 2000 ms ago gives 5000; while paused the
        // start time is 0, so it gives just 3000.
        return sessionLength + (sessionStartTime == 0 ? 0 : System.currentTimeMillis() - sessionStartTime);
    }

    public void pauseSession() {
        // Folds the running interval into the total before zeroing the start, so a second pause
        // adds nothing.
        sessionLength = getSessionLength();
        sessionStartTime = 0;
        Event event = new Event("session_paused");
        getInstance().addEvent(event);
        // Sends at once instead of waiting for the next scheduled tick.
        getInstance().flushEvents();
    }

    public void flushEvents() {
        // With no advertising id the events stay queued and go out on a later flush.
        if (advertisingId != null) {
            List<Event> events = new ArrayList<>();
            Event e;
            // Drains until poll returns null; events added meanwhile may join this batch or the
            // next.
            while ((e = getEvent()) != null) {
                events.add(e);
            }
            // An empty drain sends no message.
            if (events.size() > 0) {
                connector.sendStatMessage(events.toArray(new Event[events.size()]));
            }
        }
    }

    public void onInit() {

        AbstractMap.SimpleEntry<String, Map<String, Object>> task;

        // Tasks replay in request order, and the queue is empty afterwards.
        while ((task = onInitQueue.poll()) != null) {

            String taskName = task.getKey();
            Map<String, Object> params = task.getValue();

            Log.i(LOG_TAG, "OnInitTask: " + taskName);

            // A task name matching neither case is dropped.
            switch (taskName) {
                case "loadAd":
                    connector.loadAd(
                            (AdReceiver) params.get("receiver"),
                            (Integer) params.get("orientation"),
                            (Boolean) params.get("featured")
                    );
                    break;
                case "loadSeeAlso":
                    connector.loadSeeAlso((SeeAlsoReceiver) params.get("receiver"));
                    break;
            }
        }
    }

    public void addEvent(Event event) {
        eventQueue.add(event);

        Log.d(LOG_TAG, "Event was pushed to queue: " + event.name);
    }

    public Event getEvent() {
        return eventQueue.poll();
    }

    public void loadAd(AdReceiver receiver, Integer orientation, boolean featured) {

        // Both are needed to send now; otherwise the arguments are stored under the keys that
        // onInit reads back.
        if (advertisingId != null && connector != null) {
            connector.loadAd(receiver, orientation, featured);
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("receiver", receiver);
            params.put("orientation", orientation);
            params.put("featured", featured);
            onInitQueue.add(new AbstractMap.SimpleEntry<>("loadAd", params));
        }
    }

    public void loadSeeAlso(SeeAlsoReceiver seeAlsoReceiver) {

        if (advertisingId != null && connector != null) {
            connector.loadSeeAlso(seeAlsoReceiver);
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("receiver", seeAlsoReceiver);
            onInitQueue.add(new AbstractMap.SimpleEntry<>("loadSeeAlso", params));
        }
    }

    public void setAdvertisingId(String advertisingId) {
        Log.i(LOG_TAG, "Advertising id: " + advertisingId);

        this.advertisingId = advertisingId;

        // Before init there is no connector, so the id is only stored and init replays the queue
        // later.
        if (connector != null) {
            connector.setAdvertisingId(advertisingId);
            onInit();
        }
    }

    public String getSessionId() {
        return sessionId;
    }
}
