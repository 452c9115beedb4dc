/*
 * Robolectric tests of WazzAdvertising on MainActivity's instance. They cover when an interstitial
 * becomes ready, how it is shown and taken down, what the page's close and open-link calls do, and
 * how unusable answers and see-also offers are handled. Network.start holds the SDK's requests, so
 * each test decides with Network.run when the server answers.
 */
package org.telratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import com.valroro.catpointer.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.telratro.sdk.advertising.AdReceiver;
import org.telratro.sdk.advertising.SeeAlsoReceiver;
import org.telratro.sdk.advertising.layout.DefaultLayout;
import org.telratro.sdk.api.Service;

@RunWith(RobolectricTestRunner.class)
public class WazzAdvertisingTest {

    private MainActivity activity;
    private WazzAdvertising ads;

    @Before
    public void setUp() throws Exception {
        Network.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ads = activity.wazzAdvertising;
    }

    private View adView() {
        return activity.findViewById(R.id.adViewId);
    }

    private DefaultLayout.JavascriptInterface page() {
        // The ad view is a group whose first child is the WebView; the page reaches the app
        // through the interface registered as app.
        WebView webView = (WebView) ((ViewGroup) adView()).getChildAt(0);
        return (DefaultLayout.JavascriptInterface) shadowOf(webView).getJavascriptInterface("app");
    }

    @Test
    public void anInterstitialShowsOverTheAppUntilTheBackKey() {
        // The load the activity made at start is still held, so nothing is ready until Network.run
        // answers it.
        assertFalse(ads.isAdReady());
        Network.run();
        assertTrue(ads.isAdReady());

        // The first Start press shows the ready ad, which takes focus.
        activity.findViewById(com.valroro.catpointer.R.id.button1_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adView().hasFocus());

        // The back key goes to the focused ad view before the input method, and its handler
        // removes the ad.
        activity.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(adView());
        // Once the ad is gone a new one has been requested, and answering it makes one ready
        // again.
        Network.run();
        assertTrue(ads.isAdReady());
    }

    @Test
    public void thePageClosesTheAdOrOpensItsLinkAndRecordsTheClick() throws Exception {
        Network.run();
        ads.showAd();
        page().closeAd();
        // Idled so that anything the page's call posted to the main thread has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(adView());

        // Counted before the second ad, so only clicks recorded from here on are checked.
        int since = Network.received();
        Network.run();
        ads.showAd();
        page().openLink();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Uri.parse("http://games.example/laser-chase"), shadowOf(activity).getNextStartedActivity().getData());
        assertNull(adView());
        List<JSONObject> clicks = Network.sent("ad_button_click", since);
        // The last ad_button_click carries the id of the ad that was shown.
        assertEquals(101, clicks.get(clicks.size() - 1).getJSONObject("event_details").getInt("ad_id"));
    }

    @Test
    public void anEmptyLinkOpensTheStorePage() throws Exception {
        // A default ad with an empty link opens the store page of its app, with a referrer built
        // from the ad id, 7.
        ads.onAdReceived(new JSONObject("{\"type\":\"default\",\"id\":7,\"link\":\"\",\"app\":{\"package_id\":\"com.example.cat\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
        ads.showAd();
        page().openLink();

        assertEquals("market://details?id=com.example.cat&referrer=wazz_banner_7",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAdOfAnUnknownTypeIsNeverReady() throws Exception {
        ads.onAdReceived(new JSONObject("{\"type\":\"video\",\"id\":8}"));
        shadowOf(Looper.getMainLooper()).idle();

        // A type the view generator does not handle leaves no layout, so the ad never becomes
        // ready.
        assertFalse(ads.isAdReady());
    }

    @Test
    public void anAnswerWhoseCodeIsNot200GivesNoAd() {
        // Fails the test if any ad reaches this receiver.
        AdReceiver receiver = json -> {
            throw new AssertionError("no ad expected");
        };
        Service.getInstance().loadAd(receiver, Configuration.ORIENTATION_LANDSCAPE, false);
        Network.run();

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDK_API_CONNECTOR")) {
            // The landscape request is answered with code 404, which shows only in the SDK's log.
            logged |= item.msg.contains("\"code\":404");
        }
        assertTrue(logged);
    }

    @Test
    public void aSeeAlsoOpensItsStorePageAndRecordsTheClick() throws Exception {
        int since = Network.received();
        // Collects the text, icon and click action handed to the receiver.
        Object[] seeAlso = new Object[3];
        Service.getInstance().loadSeeAlso(new SeeAlsoReceiver() {
            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            public void onSeeAlsoReceived(String text, Bitmap icon, Runnable onClick) {
                seeAlso[0] = text;
                seeAlso[1] = icon;
                seeAlso[2] = onClick;
            }
        });
        Network.run();

        assertEquals("Mouse Hunt: a mouse that runs across the screen", seeAlso[0]);
        assertNotNull(seeAlso[1]);
        ((Runnable) seeAlso[2]).run();
        assertEquals("market://details?id=com.example.mousehunt&referrer=wazz_see_also_201",
                shadowOf(activity).getNextStartedActivity().getDataString());
        List<JSONObject> clicks = Network.sent("see_also_click", since);
        assertEquals("201", clicks.get(clicks.size() - 1).getJSONObject("event_details").getString("see_also_id"));
    }
}
