/*
 * Talks to the ad network's API and stat endpoints over HttpURLConnection, always inside
 * AsyncTasks. loadAd and loadSeeAlso each build a Request whose ResponseReceiver parses the JSON
 * envelope. AdRequest downloads the body and calls that receiver on its background thread, which
 * then notifies the caller's AdReceiver or SeeAlsoReceiver and queues an event through Service.
 * sendStatMessage uploads finished Events through SendStat. Every request sends the package,
 * token, advertising id and platform headers taken from the fields.
 */
package org.telratro.sdk.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.telratro.sdk.advertising.AdReceiver;
import org.telratro.sdk.advertising.SeeAlsoReceiver;

public class Connector {

    private static final String LOG_TAG = "SDK_API_CONNECTOR";
    private static final String API_URL = "http://api.adnetwork.example/";
    private static final String STAT_URL = "http://stat.adnetwork.example/";
    private static final String PLATFORM = "android";

    /**
     * Sent as request headers. advertisingId stays null until setAdvertisingId runs, and locale
     * also goes into ad URIs as a path segment.
     */
    private String sdkToken;
    private String packageName;
    private String advertisingId;
    private String locale;

    public Connector(String sdkToken, String packageName, String locale) {
        this.sdkToken = sdkToken;
        this.packageName = packageName;
        this.locale = locale;
    }

    /**
     * Returns at once. Events are encoded only when the task runs, so they must be fully filled
     * before this call.
     */
    public void sendStatMessage(Event... events) {
        new SendStat().execute(events);
    }

    private class SendStat extends AsyncTask<Event, String, Integer> {

        protected Integer doInBackground(Event... events) {

            // Each Event becomes one single-line Base64 string, and the strings are joined with
            // "$", e.g. "A$B". The Base64 alphabet has no "$", so the server can split them
            // unambiguously.
            List<String> base64EncodedData = new ArrayList<>();
            for (Event event : events) {
                base64EncodedData.add(event.getBase64());
            }

            HttpURLConnection con;
            try {
                URL url = new URL(STAT_URL);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("X-APP-PACKAGE", packageName);
                con.setRequestProperty("X-APP-TOKEN", sdkToken);
                con.setRequestProperty("X-ADV-ID", advertisingId);
                // Only stat requests send the locale header; ad requests carry it in the URI path.
                con.setRequestProperty("X-APP-LOCALE", getLocale());
                con.setRequestProperty("X-APP-PLATFORM", PLATFORM);
                con.connect();

                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(TextUtils.join("$", base64EncodedData));
                writer.flush();
                writer.close();
                os.close();

                // The response body is never read and failed events are not resent; a non-200 code
                // is only logged.
                int responseCode = con.getResponseCode();

                if (responseCode != 200) {
                    Log.e(LOG_TAG, "Error while sending stat: response code " + responseCode);
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Error while sending stat: " + e.getMessage());
            }
            // Returns 1 whatever the outcome, so success shows only in the log.
            return 1;
        }
    }

    public String getLocale() {
        return locale;
    }

    /**
     * orientation must be non-null, since it is unboxed for the comparison, and any value other
     * than landscape requests portrait. Example: locale "en", landscape and featured true give
     * "app/tip/en?orientation=landscape&featured=true".
     */
    public void loadAd(final AdReceiver adReceiver, Integer orientation, boolean featured) {

        Request request = new Request();
        String ori = "portrait";
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ori = "landscape";
        }

        request.uri = "app/tip/" + getLocale() + "?orientation=" + ori + "&featured=" + featured;
        request.method = "GET";
        request.receiver = new ResponseReceiver() {
            @Override
            public void onResponseReceived(String body) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    // The envelope's own code is checked apart from the HTTP status, and a non-200
                    // code only logs the body.
                    Integer code = jsonObject.getInt("code");

                    if (code != 200) {
                        Log.i(LOG_TAG, body);
                    } else {
                        JSONObject seeAlso = jsonObject.getJSONObject("response");
                        // The receiver is called before the event is built. A response without an
                        // integer id still delivers the ad but is then logged as a parse error,
                        // and no event is queued.
                        adReceiver.onAdReceived(seeAlso);

                        Event event = new Event("ad_request");
                        event.details.put("ad_id", seeAlso.getInt("id"));

                        Service.getInstance().addEvent(event);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Unable to parse json from api: " + body + ". Error info: " + e.getMessage());
                }
            }
        };

        Log.i(LOG_TAG, "Making request...");
        new AdRequest().execute(request);

    }

    /**
     * Same flow as loadAd without orientation. The response gives text, id, the app's package_id
     * and a Base64 image, which become a Bitmap and a click action.
     */
    public void loadSeeAlso(final SeeAlsoReceiver seeAlsoReceiver) {

        Request request = new Request();
        request.uri = "app/see_also/" + getLocale();
        request.method = "GET";
        request.receiver = new ResponseReceiver() {
            @Override
            public void onResponseReceived(String body) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    Integer code = jsonObject.getInt("code");

                    if (code != 200) {
                        Log.i(LOG_TAG, body);
                    } else {
                        JSONObject object = jsonObject.getJSONObject("response");

                        String seeAlso = object.getString("text");
                        final String seeAlsoId = object.getString("id");
                        final String packageId = object.getJSONObject("app").getString("package_id");
                        String img = object.getString("image");
                        // Keeps what follows the first comma, stripping a prefix such as
                        // "data:image/png;base64,". With no comma indexOf gives -1, so
                        // substring(0) keeps the whole string.
                        img = img.substring(img.indexOf(",") + 1);
                        // Bad Base64 throws IllegalArgumentException, which is not a JSONException
                        // and so reaches the catch-all in AdRequest. An undecodable image gives a
                        // null Bitmap.
                        InputStream stream = new ByteArrayInputStream(Base64.decode(img.getBytes(), Base64.DEFAULT));
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);

                        // Records see_also_click at most once per instance. isClicked turns true
                        // only after the event is queued, so a failed attempt is tried again on
                        // the next click.
                        class ClickAction implements Runnable {
                            private Context context;
                            private String packageId;
                            private String seeAlsoId;
                            private boolean isClicked = false;

                            public ClickAction(Context context, String packageId, String seeAlsoId) {
                                this.context = context;
                                this.packageId = packageId;
                                this.seeAlsoId = seeAlsoId;
                            }

                            public void run() {
                                if (!isClicked) {
                                    try {
                                        Event event = new Event("see_also_click");
                                        event.details.put("see_also_id", seeAlsoId);

                                        Service.getInstance().addEvent(event);
                                        isClicked = true;
                                    } catch (Exception ignored) {
                                    }
                                }
                                // The market URI needs a store app. When no activity handles it,
                                // the web store page opens with the same referrer.
                                try {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + packageId + "&referrer=wazz_see_also_" + seeAlsoId)));
                                } catch (ActivityNotFoundException ignored) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + packageId + "&referrer=wazz_see_also_" + seeAlsoId)));
                                }
                            }
                        }

                        // The Context is read from the receiver when the response arrives and kept
                        // for every later click.
                        seeAlsoReceiver.onSeeAlsoReceived(seeAlso, bitmap, new ClickAction(seeAlsoReceiver.getContext(), packageId, seeAlsoId));

                        Event event = new Event("see_also_request");
                        event.details.put("see_also_id", seeAlsoId);
                        Service.getInstance().addEvent(event);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Unable to parse json from api: " + body + ". Error info: " + e.getMessage());
                }
            }
        };

        new AdRequest().execute(request);

    }

    /**
     * The field is read when each task builds its headers, not when a request is queued.
     */
    public void setAdvertisingId(String id) {
        advertisingId = id;
    }

    private class AdRequest extends AsyncTask<Request, String, Integer> {

        /**
         * Handles the requests in order and returns how many got HTTP 200. A failure is logged and
         * the loop moves on to the next request.
         */
        protected Integer doInBackground(Request... requests) {

            Integer result = 0;

            for (Request request : requests) {

                HttpURLConnection con;
                try {

                    // request.uri is appended as is, so it must already contain any query string.
                    URL url = new URL(API_URL + request.uri);
                    con = (HttpURLConnection) url.openConnection();

                    con.setRequestMethod(request.method);
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("X-APP-PACKAGE", packageName);
                    con.setRequestProperty("X-APP-TOKEN", sdkToken);
                    con.setRequestProperty("X-ADV-ID", advertisingId);
                    con.setRequestProperty("X-APP-PLATFORM", PLATFORM);
                    con.connect();

                    // Written only when set; the GET requests built here leave body null.
                    if (request.body != null) {
                        OutputStream os = con.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(request.body);
                        writer.flush();
                        writer.close();
                        os.close();
                    }

                    int responseCode = con.getResponseCode();

                    // A non-200 response is skipped without reading the body or calling the
                    // receiver.
                    if (responseCode != 200) {
                        Log.w(LOG_TAG, "API response not 200: " + responseCode);
                        continue;
                    }
                    result++;

                    if (request.receiver != null) {
                        InputStream in = con.getInputStream();
                        InputStreamReader is = new InputStreamReader(in, "UTF-8");
                        BufferedReader buffer = new BufferedReader(is);
                        StringBuilder response = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so a multi-line body reaches the receiver as
                        // one line, which JSON parsing tolerates.
                        while ((line = buffer.readLine()) != null) {
                            response.append(line);
                        }
                        in.close();
                        Log.d(LOG_TAG, "API response received: " + response.toString());
                        // The receiver runs on this background thread, and anything it throws is
                        // caught below.
                        request.receiver.onResponseReceived(response.toString());
                    }

                    Log.d(LOG_TAG, "API response code: " + responseCode);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error while sending request: " + e.getMessage());
                }
            }
            return result;
        }
    }
}
