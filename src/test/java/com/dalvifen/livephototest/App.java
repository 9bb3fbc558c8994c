/*
 * Launches MainActivity with Robolectric, finds its WebView and the object registered as
 * LivePhotoBridge, and calls bridge methods the way the page does. A call tags the request with a
 * fresh callbackId. await then idles the main looper and polls the last evaluated script until the
 * matching window.__livePhotoResolve call appears. The static helpers run a local JDK HTTP server
 * and build tiny JPEG and MP4 inputs, and download combines them to put a real file into the
 * download area.
 */
package com.dalvifen.livephototest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does and calls its registered bridge like the page. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final LivePhotoBridge bridge;
    /**
     * The counter behind the callback ids cb1, cb2 and so on; each App counts from 1.
     */
    private int next;

    App(Intent intent) {
        // A check a moment ago keeps the start's automatic update check quiet, so no test calls the
        // manifest's outside update server and the page's manual check runs at once.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("app-update", android.content.Context.MODE_PRIVATE)
                .edit().putLong("last-check", System.currentTimeMillis()).commit();
        // setup runs create, start and resume, so onCreate's page server and page load have
        // already happened.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The WebView is the only child of the content view, since MainActivity passes it to
        // setContentView.
        webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (LivePhotoBridge) shadowOf(webView).getJavascriptInterface("LivePhotoBridge");
    }

    App() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** Sends a request with a fresh callbackId and returns what window.__livePhotoResolve got. */
    JSONObject call(String method, JSONObject request) throws Exception {
        String id = "cb" + (++next);
        // Bridge methods are looked up by name and take a single JSON string argument.
        LivePhotoBridge.class.getMethod(method, String.class).invoke(bridge, request.put("callbackId", id).toString());
        return await(id);
    }

    JSONObject await(String id) throws Exception {
        // Up to 1500 rounds of 10 ms, about 15 seconds, before giving up.
        for (int i = 0; i < 1500; i++) {
            idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith("window.__livePhotoResolve(" + JSONObject.quote(id) + ",")) {
                // Strips the call prefix and the closing ');', leaving '"cb1",<answer>', which is
                // read back as a two-element JSON array.
                String args = script.substring("window.__livePhotoResolve(".length(), script.length() - 2);
                return new JSONObject(new JSONArray("[" + args + "]").getString(1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for " + id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String pageUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    static HttpServer server(String path, HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        // A length of -1 tells HttpServer there is no body, which an empty reply needs.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static byte[] read(InputStream input) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        input.transferTo(out);
        return out.toByteArray();
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Codes of 400 and up carry their body on the error stream; the result reads like '200
        // <body>' or '404 <body>'.
        try (InputStream input = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return connection.getResponseCode() + " " + new String(read(input), StandardCharsets.UTF_8);
        }
    }

    /** A small baseline JPEG: SOI, an APP0 JFIF segment, a comment and EOI. */
    static byte[] jpeg() {
        return new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0,
                (byte) 0xFF, (byte) 0xFE, 0, 6, 't', 'e', 's', 't', (byte) 0xFF, (byte) 0xD9};
    }

    /** An MP4 with ftyp, then mdat, then moov, as a camera writes it before fast start. */
    static byte[] mp4() {
        // Box sizes: ftyp is 20 bytes, mdat 16 (an 8-byte header and 8 payload bytes), and moov
        // 24, holding a 16-byte free box.
        java.nio.ByteBuffer box = java.nio.ByteBuffer.allocate(20 + 16 + 24);
        box.putInt(20).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0).put("isom".getBytes(StandardCharsets.US_ASCII));
        box.putInt(16).put("mdat".getBytes(StandardCharsets.US_ASCII)).putLong(0x0102030405060708L);
        box.putInt(24).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(16).put("free".getBytes(StandardCharsets.US_ASCII)).putLong(0);
        return box.array();
    }

    /** Fetches bytes through the bridge's own download job and returns the saved path. */
    String download(String name, byte[] bytes) throws Exception {
        // The server answers every path under / with the same bytes and is stopped after the
        // single download.
        HttpServer server = server("/", exchange -> reply(exchange, 200, bytes));
        try {
            return call("download", new JSONObject().put("url", base(server) + "/" + name).put("fileName", name)).getString("path");
        } finally {
            server.stop(0);
        }
    }
}
