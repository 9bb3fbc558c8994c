/*
 * Exercises the bridge calls that reach the network or the file system, plus the synchronous
 * bridge getters, all through the App helper. Network tests start a throwaway local HttpServer
 * that records each request in a list, compare that list with the calls made, and stop the server
 * in finally. File tests stage content with app.download, which places it under the cache's
 * live_downloads folder, and show that paths outside that folder are refused. Failures are matched
 * by their error code through error().
 */
package com.dalvifen.livephototest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * Pulls the code out of a failed answer's error object. If the answer has no error object,
     * JSONException is thrown and the test fails.
     */
    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void requestCloudSendsGetPostAndBase64Bodies() throws Exception {
        // Each entry joins method, path, Authorization header and body text with spaces. An empty
        // body leaves a trailing space, and a missing header appears as null.
        List<String> seen = new ArrayList<>();
        HttpServer cloud = App.server("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(App.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            App.reply(exchange, 200, "{\"id\":7}".getBytes(StandardCharsets.UTF_8));
        });
        try {
            App app = new App();
            String base = App.base(cloud);
            JSONObject headers = new JSONObject().put("Authorization", "Bearer t");
            // No method is given, so the request goes out as GET. The JSON the server returns
            // comes back parsed under data.
            JSONObject got = app.call("requestCloud", new JSONObject().put("url", base + "/api/v1/me").put("headers", headers));
            assertEquals(200, got.getInt("statusCode"));
            assertEquals(7, got.getJSONObject("data").getInt("id"));
            app.call("requestCloud", new JSONObject().put("url", base + "/api/v1/cloud-notes").put("method", "POST")
                    .put("headers", headers).put("body", "{\"a\":1}"));
            // bodyBase64 is decoded before sending, so the server receives the raw bytes. With no
            // headers object, no Authorization header is sent.
            app.call("requestCloud", new JSONObject().put("url", base + "/api/v1/cloud-notes").put("method", "POST")
                    .put("bodyBase64", Base64.encodeToString("raw".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
            assertEquals("GET /api/v1/me Bearer t ", seen.get(0));
            assertEquals("POST /api/v1/cloud-notes Bearer t {\"a\":1}", seen.get(1));
            assertEquals("POST /api/v1/cloud-notes null raw", seen.get(2));
            // The /admin call fails, and the count still being three shows it was refused before
            // any request reached the server.
            assertEquals("CLOUD_REQUEST_ERROR", error(app.call("requestCloud", new JSONObject().put("url", base + "/admin"))));
            assertEquals(3, seen.size());
        } finally {
            cloud.stop(0);
        }
    }

    @Test
    public void downloadSavesIntoLiveDownloadsAndSaveStoresIt() throws Exception {
        App app = new App();
        // This download is the App helper, which writes the bytes as a file and returns its path.
        String path = app.download("cover.jpg", App.jpeg());
        File file = new File(path);
        assertEquals(new File(app.activity.getCacheDir(), "live_downloads"), file.getParentFile());
        assertArrayEquals(App.jpeg(), Files.readAllBytes(file.toPath()));

        JSONObject saved = app.call("saveMotionPhoto", new JSONObject().put("filePath", path).put("fileName", "cover.jpg"));
        assertTrue(saved.toString(), saved.getBoolean("ok"));
        assertEquals("cover.jpg", saved.getString("imageName"));
        // The returned imageUri is a content URI whose data matches the staged JPEG byte for byte.
        assertArrayEquals(App.jpeg(), App.read(app.activity.getContentResolver().openInputStream(Uri.parse(saved.getString("imageUri")))));

        File outside = new File(app.activity.getFilesDir(), "cover.jpg");
        Files.write(outside.toPath(), App.jpeg());
        // The same bytes stored in the files directory are refused, so saving is limited to the
        // download folder.
        assertEquals("SAVE_ERROR", error(app.call("saveMotionPhoto", new JSONObject().put("filePath", outside.getPath()))));

        // Answers 404 with an empty body on every path.
        HttpServer missing = App.server("/", exchange -> App.reply(exchange, 404, new byte[0]));
        try {
            // Unlike the helper, the download bridge call fetches over the network. A 404 fails
            // with DOWNLOAD_ERROR, and the status appears in the message.
            JSONObject got = app.call("download", new JSONObject().put("url", App.base(missing) + "/x.jpg").put("fileName", "x.jpg"));
            assertEquals("DOWNLOAD_ERROR", error(got));
            assertEquals("HTTP 404", got.getJSONObject("error").getString("message"));
        } finally {
            missing.stop(0);
        }
    }

    @Test
    public void openExternalOnlyForHttps() throws Exception {
        App app = new App();
        // An https URL is handed to an ACTION_VIEW intent, and ok is reported once it has started.
        assertTrue(app.call("openExternal", new JSONObject().put("url", "https://example.com/p")).getBoolean("ok"));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/p", started.getDataString());
        // Plain http is refused with OPEN_FAILED, and the null check that follows shows no second
        // activity was started.
        assertEquals("OPEN_FAILED", error(app.call("openExternal", new JSONObject().put("url", "http://example.com/p"))));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void synchronousAnswersComeFromLaunchIntentManifestAndDevice() throws Exception {
        // getLaunchUrl returns the launch intent's data URI; an App built without an intent gives
        // an empty string.
        App app = new App(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.example.com/d/abc")));
        assertEquals("https://m.example.com/d/abc", app.bridge.getLaunchUrl());
        assertEquals("", new App().bridge.getLaunchUrl());
        // The version fields come from the test build's manifest, and sdkInt is the SDK level
        // Robolectric runs under.
        JSONObject version = new JSONObject(app.bridge.getAppVersion());
        assertEquals("1.0.0", version.getString("versionName"));
        assertEquals(1, version.getLong("versionCode"));
        JSONObject device = new JSONObject(app.bridge.getDeviceInfo());
        assertEquals(35, device.getInt("sdkInt"));
        assertEquals(android.os.Build.BRAND, device.getString("brand"));
    }

    @Test
    public void setSystemBarsColoursWindowAndIgnoresBadColour() {
        App app = new App();
        app.bridge.setSystemBars("#FFF5F5F5", true);
        // App.idle runs before the check, so any work setSystemBars posted has already been done.
        App.idle();
        assertEquals(Color.parseColor("#FFF5F5F5"), app.activity.getWindow().getStatusBarColor());
        View decor = app.activity.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // An unparsable colour turns the whole call into a no-op. The colour stays, and the light
        // status flag stays set even though false was passed.
        app.bridge.setSystemBars("not-a-colour", false);
        App.idle();
        assertEquals(Color.parseColor("#FFF5F5F5"), app.activity.getWindow().getStatusBarColor());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void uploadPublishPhotoFetchesPlanThenPostsOneMotionFile() throws Exception {
        // A random note id keeps each run's URLs distinct.
        String note = UUID.randomUUID().toString();
        List<String> seen = new ArrayList<>();
        List<byte[]> bodies = new ArrayList<>();
        // Records method and URI alongside each body, so the order of the plan request and the
        // upload can be checked.
        HttpServer cloud = App.server("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            bodies.add(App.read(exchange.getRequestBody()));
            App.reply(exchange, 200, "{\"uploaded\":true}".getBytes(StandardCharsets.UTF_8));
        });
        try {
            App app = new App();
            String cover = app.download("cover.jpg", App.jpeg());
            String video = app.download("clip.mp4", App.mp4());
            JSONObject got = app.call("uploadPublishPhoto", new JSONObject()
                    .put("url", App.base(cloud) + "/api/v1/cloud-notes/" + note + "/publish-media/1")
                    .put("headers", new JSONObject().put("Authorization", "Bearer t"))
                    .put("imagePath", cover).put("videoPath", video));
            assertTrue(got.toString(), got.getBoolean("ok"));
            assertTrue(got.getJSONObject("data").getBoolean("uploaded"));
            // The plan URL comes from the upload URL with publish-media/1 replaced by
            // publish-plan, and it is fetched first.
            assertEquals("GET /api/v1/cloud-notes/" + note + "/publish-plan", seen.get(0));
            assertTrue(seen.get(1).startsWith("POST /api/v1/cloud-notes/" + note + "/publish-media/1?sha256="));
            byte[] file = bodies.get(1);
            // The query carries sha256 and size, and size must equal the length of the uploaded
            // body.
            assertTrue(seen.get(1).endsWith("&size=" + file.length));
            // The uploaded body begins with the JPEG start-of-image marker 0xFF 0xD8, so the cover
            // leads the uploaded file.
            assertEquals((byte) 0xFF, file[0]);
            assertEquals((byte) 0xD8, file[1]);
        } finally {
            cloud.stop(0);
        }
    }
}
