/*
 * Stand-in for the ad network's servers behind Connector's API_URL and STAT_URL, which can't be
 * had. It answers on 127.0.0.1, and start() points the JVM's http.proxyHost and http.proxyPort at
 * it, so Connector's requests reach it with their hosts unchanged:
 * - GET app/tip/LOCALE?orientation=... gives the next ad of adnetwork.json for that orientation,
 *   or code 404 when there is none;
 * - GET app/see_also/LOCALE gives the next see-also of adnetwork.json;
 * - a POST of base64 events joined by '$' is decoded, and the events are kept.
 */
package org.telratro.adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdNetworkServer {

    private static AdNetworkServer running;

    private final JSONArray tips, seeAlsos;

    private final List<JSONObject> events = new ArrayList<>();

    private int tipsServed, seeAlsosServed;

    private AdNetworkServer(JSONObject data) throws JSONException {
        tips = data.getJSONArray("tips");
        seeAlsos = data.getJSONArray("see_also");
    }

    /**
     * Starts the server once for this JVM, on a free port of 127.0.0.1, and makes it the JVM's
     * HTTP proxy.
     */
    public static synchronized AdNetworkServer start() throws IOException, JSONException {
        if (running == null) {
            AdNetworkServer adNetwork = new AdNetworkServer(new JSONObject(read(
                    AdNetworkServer.class.getResourceAsStream("adnetwork.json"))));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", adNetwork::handle);
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            running = adNetwork;
        }
        return running;
    }

    /**
     * The events received so far, decoded, oldest first.
     */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = read(exchange.getRequestBody());
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                for (String event : body.split("\\$")) {
                    events.add(new JSONObject(new String(Base64.getDecoder().decode(event), StandardCharsets.UTF_8)));
                }
                respond(exchange, 200, "");
            } else if (path.startsWith("/app/tip/")) {
                List<JSONObject> matching = new ArrayList<>();
                for (int i = 0; i < tips.length(); i++) {
                    JSONObject tip = tips.getJSONObject(i);
                    if (query.contains("orientation=" + tip.getString("orientation"))) {
                        matching.add(tip);
                    }
                }
                respond(exchange, 200, matching.isEmpty() ? notFound("No ad for " + query)
                        : found(matching.get(tipsServed++ % matching.size())));
            } else if (path.startsWith("/app/see_also/")) {
                respond(exchange, 200, seeAlsos.length() == 0 ? notFound("No see-also")
                        : found(seeAlsos.getJSONObject(seeAlsosServed++ % seeAlsos.length())));
            } else {
                respond(exchange, 404, "");
            }
        } catch (JSONException | IllegalArgumentException e) {
            respond(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private static String found(JSONObject response) throws JSONException {
        return new JSONObject().put("code", 200).put("response", response).toString();
    }

    private static String notFound(String message) throws JSONException {
        return new JSONObject().put("code", 404).put("message", message).toString();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString(StandardCharsets.UTF_8);
    }
}
