/*
 * Starts the app the way Android does, with Robolectric as the host: the stand-in ad server runs
 * and the app is pointed at it, the manifest's Application is created, then the launcher
 * MainActivity is created, started and resumed. It prints which screen shows. Run it with the
 * README's start command; the test run leaves it out.
 */
package com.valroro.catpointer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telratro.adnetwork.AdNetworkServer;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        AdNetworkServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int id : new int[]{R.id.menu, R.id.choose, R.id.surface}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                System.out.println("Screen shown: " + activity.getResources().getResourceEntryName(id));
            }
        }
    }
}
