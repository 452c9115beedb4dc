/*
 * Renders an ad as an HTML template in a WebView sized from the screen and the ad's
 * size_multiplier. The WebView is wrapped in a RelativeLayout that swallows clicks and turns Back
 * into close-and-reload. getView builds the view once per WazzAdvertising owner and caches it, and
 * preloadView only triggers that build early. The page reaches native code through the object
 * exposed as "app", which closes the ad or records a click and opens the link or store entry.
 */
package org.telratro.sdk.advertising.layout;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.telratro.sdk.R;
import org.telratro.sdk.WazzAdvertising;
import org.telratro.sdk.api.Event;
import org.telratro.sdk.api.Service;

public class DefaultLayout extends AbstractLayout {

    private static final String LOG_TAG = "SDK_DEFAULT_LAYOUT";

    private WebView webView;

    /**
     * Cache key: the owner the cached view was built for. It is compared by identity, so a
     * different owner set through setWazzAdvertising forces a rebuild.
     */
    private WazzAdvertising cachedContext;
    private View cachedView;

    private boolean isClicked = false;

    public DefaultLayout(WazzAdvertising wazzAdvertising) {
        super(wazzAdvertising);
    }

    @Override
    public void preloadView() {
        if (cachedContext != wazzAdvertising || cachedView == null) {
            cachedContext = wazzAdvertising;
            cachedView = getView();
        }
    }

    @Override
    public View getView() {

        // A new RelativeLayout and WebView, including the webView field, replace the old ones
        // whenever the owner differs or nothing is cached.
        if (cachedContext == wazzAdvertising && cachedView != null) {
            return cachedView;
        }
        cachedContext = wazzAdvertising;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        wazzAdvertising.getContext().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        RelativeLayout relativeLayout = new RelativeLayout(wazzAdvertising.getContext()) {

            @Override
            public boolean dispatchKeyEventPreIme(KeyEvent event) {
                boolean result = true;
                // Only the release of Back closes the ad and requests the next one, and returning
                // true consumes it. The Back press and all other keys go to normal dispatch.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    // Close ad window
                    wazzAdvertising.closeAd();
                    wazzAdvertising.loadAd();
                } else {
                    result = super.dispatchKeyEventPreIme(event);
                }
                return result;
            }

        };

        webView = new WebView(wazzAdvertising.getContext());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Consumes clicks so they do not reach views below the ad
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        webView.setLayoutParams(layoutParams);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Used when the ad has no numeric size_multiplier. The multiplier is the width-to-height
        // ratio of the ad box.
        double sizeMultiplier = 1.5;

        try {
            sizeMultiplier = adInfo.getDouble("size_multiplier");
        } catch (Exception ignored) {
        }

        // Portrait fills the screen width and sets the height to width/multiplier, e.g. 1080 px
        // wide with 1.5 gives 1080 x 720.
        if (wazzAdvertising.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.height = (int) Math.round(displaymetrics.widthPixels / sizeMultiplier);
            layoutParams.width = displaymetrics.widthPixels;
        } else {
            // In landscape a multiplier below 1 fills the screen height, e.g. 1080 px high with
            // 0.75 gives 810 x 1080. Otherwise width fills the screen, e.g. 1920 / 1.5 gives
            // height 1280.
            if (sizeMultiplier < 1) {
                layoutParams.height = displaymetrics.heightPixels;
                layoutParams.width = (int) Math.round(displaymetrics.heightPixels * sizeMultiplier);
            } else {
                layoutParams.width = displaymetrics.widthPixels;
                layoutParams.height = (int) Math.round(displaymetrics.widthPixels / sizeMultiplier);
            }
        }


        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Consuming moves stops the page from scrolling, while down and up still reach the WebView
        // so taps work.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        String template = "";
        try {
            // Placeholders get the box size in density-independent pixels, e.g. 1080 x 720 px at
            // density 3.0 become 360 and 240. Without a template an empty page loads.
            template = adInfo.getString("template")
                    .replace("%width%", String.valueOf(Math.round(layoutParams.width / displaymetrics.density)))
                    .replace("%height%", String.valueOf(Math.round(layoutParams.height / displaymetrics.density)));
        } catch (Exception ignored) {
        }

        webView.loadData(template, "text/html; charset=utf-8", "utf-8");
        webView.getSettings().setJavaScriptEnabled(true);
        // Script calls app.closeAd() or app.openLink(); only methods marked @JavascriptInterface
        // are reachable.
        webView.addJavascriptInterface(new JavascriptInterface(), "app");

        relativeLayout.addView(webView);
        relativeLayout.setId(R.id.adViewId);

        cachedView = relativeLayout;
        return cachedView;
    }

    /**
     * Inner class, so its methods read the layout's adInfo, wazzAdvertising and isClicked. WebView
     * calls them on its own background thread.
     */
    @SuppressWarnings("unused")
    public class JavascriptInterface {

        @android.webkit.JavascriptInterface
        public void closeAd() {
            wazzAdvertising.closeAd();
            wazzAdvertising.loadAd();
        }

        @android.webkit.JavascriptInterface
        public void openLink() {

            // isClicked is set even if building the event failed, so the click event is tried once
            // per layout.
            if (!isClicked) {
                try {
                    Event event = new Event("ad_button_click");
                    event.details.put("button_code", "yes");
                    event.details.put("ad_id", adInfo.getInt("id"));

                    Service.getInstance().addEvent(event);
                } catch (Exception ignored) {
                }
                isClicked = true;
            }

            String packageName = null;
            Integer bannerId = null;
            try {
                // A missing or empty link, or no activity able to open it, falls through to the
                // store path.
                String link = adInfo.getString("link");
                if (link.equals("")) {
                    throw new Exception();
                }
                wazzAdvertising.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (Exception ignored) {
                try {
                    // The store path needs app.package_id and an integer id; id 42 gives referrer
                    // wazz_banner_42.
                    packageName = adInfo.getJSONObject("app").getString("package_id");
                    bannerId = adInfo.getInt("id");
                    if (packageName.equals("")) {
                        throw new Exception();
                    }
                    wazzAdvertising.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName + "&referrer=wazz_banner_" + bannerId)));
                } catch (ActivityNotFoundException ignored1) {
                    // Runs when no app handles the market scheme, opening the same entry on the
                    // store web page.
                    wazzAdvertising.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "&referrer=wazz_banner_" + bannerId)));
                } catch (Exception ignored1) {
                }
            }

            // Runs after every openLink call, whether or not anything was opened.
            wazzAdvertising.removeAd();
            wazzAdvertising.loadAd();

        }

    }

}
