/*
 * Drives the proxy bridge calls through the App test harness under Robolectric and checks each
 * JSON answer, where a failure sets ok to false and carries error.message and error.code, and a
 * success puts its result under data. The import test runs a local HTTP server as the pairing
 * cloud and checks what ProxyVault keeps afterwards. The manual test walks a hand-entered profile
 * through validation, status, open-platform and forget. The connect test uses ShadowVpnService to
 * decide whether the VPN consent screen must be shown before PhoneProxyService is started.
 */
package com.dalvifen.livephototest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The bridge's proxy jobs through ProxyManager, started from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProxyManagerTest {
    /**
     * A complete hand-entered profile used as a template: tests copy it through new
     * JSONObject(MANUAL.toString()) before changing a field, so edits never leak between calls or
     * tests.
     */
    private static final JSONObject MANUAL;
    static {
        try {
            MANUAL = new JSONObject().put("host", "127.0.0.1").put("port", 1080).put("username", "u")
                    .put("password", "p4ss-w0rd").put("name", "家里");
        } catch (Exception e) {
            // JSONObject.put declares a checked exception, which a static initializer cannot
            // throw, so it is rethrown unchecked.
            throw new AssertionError(e);
        }
    }

    /**
     * Asserts the answer is a failure and returns its message, so tests can compare the exact
     * user-facing text.
     */
    private static String message(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("ok"));
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * Builds a pairing code as URL-safe, unwrapped Base64 of a JSON object with base, pairId and
     * secret. A slash is appended to base, yet the saved profile is expected to hold base without
     * it.
     */
    private static String code(String base, String pairId, String secret) {
        String json = "{\"base\":\"" + base + "/\",\"pairId\":\"" + pairId + "\",\"secret\":\"" + secret + "\"}";
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void importClaimsTheRegisteredProfileAndHidesThePassword() throws Exception {
        String pairId = UUID.randomUUID().toString();
        // The fake cloud answers 200 only for this pairId's claim path when the body carries the
        // secret one-time; every other request gets 404 with an empty body.
        HttpServer cloud = App.server("/api/v1/proxy-pairings/", exchange -> {
            String body = new String(App.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
            boolean known = exchange.getRequestURI().getPath().equals("/api/v1/proxy-pairings/" + pairId + "/claim")
                    && body.contains("\"secret\":\"one-time\"");
            // The claimed profile is MANUAL renamed, so the name in the summary proves the cloud's
            // profile was used; rt-1 is the report token the vault must keep.
            App.reply(exchange, known ? 200 : 404, known
                    ? ("{\"profile\":" + MANUAL.toString().replace("家里", "云端") + ",\"reportToken\":\"rt-1\"}").getBytes(StandardCharsets.UTF_8)
                    : new byte[0]);
        });
        try {
            App app = new App();
            String base = App.base(cloud);
            JSONObject got = app.call("proxyImport", new JSONObject().put("code", code(base, pairId, "one-time")));
            JSONObject summary = got.getJSONObject("data");
            assertTrue(summary.getBoolean("configured"));
            assertEquals("云端", summary.getString("name"));
            assertEquals(1080, summary.getInt("port"));
            assertEquals("disconnected", summary.getString("state"));
            // The cloud sent the password, but no part of the bridge answer may contain it.
            assertFalse(got.toString().contains("p4ss-w0rd"));
            // The password is still stored locally, beside the base, pairId and report token from
            // the claim.
            JSONObject saved = new ProxyVault(app.activity).read();
            assertEquals(base + "|" + pairId + "|rt-1|p4ss-w0rd", saved.getString("base") + "|" + saved.getString("pairId")
                    + "|" + saved.getString("reportToken") + "|" + saved.getString("password"));

            // A paired profile makes proxyOpenPlatform start an activity viewing the pairing base.
            app.call("proxyOpenPlatform", new JSONObject());
            assertEquals(base, shadowOf(app.activity).getNextStartedActivity().getDataString());

            // A wrong secret gets 404 from the fake cloud, and that status is shown in the
            // message.
            assertEquals("配对失败，配对码可能已过期（404）",
                    message(app.call("proxyImport", new JSONObject().put("code", code(base, pairId, "wrong")))));
            // Text that is not Base64 JSON, and a code whose pairId is just 12, are both rejected
            // as an invalid code.
            assertEquals("配对码无效", message(app.call("proxyImport", new JSONObject().put("code", "not a code"))));
            assertEquals("配对码无效", message(app.call("proxyImport", new JSONObject().put("code", code(base, "12", "s")))));
        } finally {
            // Stops the server at once, and in finally, so its port is freed even when an
            // assertion fails.
            cloud.stop(0);
        }
    }

    @Test
    public void manualSaveStatusOpenPlatformAndForget() throws Exception {
        App app = new App();
        // A fresh App has nothing saved, so status reports configured as false.
        assertFalse(app.call("proxyStatus", new JSONObject()).getJSONObject("data").getBoolean("configured"));
        // 70000 is above the 65535 port limit; an empty password is 0 bytes, below the 1-byte
        // minimum.
        assertEquals("代理端口需为 1–65535", message(app.call("proxySave", new JSONObject(MANUAL.toString()).put("port", 70000))));
        assertEquals("代理用户名和密码需为 1–255 字节",
                message(app.call("proxySave", new JSONObject(MANUAL.toString()).put("password", ""))));

        // A manual save that also carries a base field; the checks below show it still counts as
        // unpaired.
        app.call("proxySave", new JSONObject(MANUAL.toString()).put("base", "https://evil.example"));
        JSONObject status = app.call("proxyStatus", new JSONObject()).getJSONObject("data");
        assertEquals("家里 127.0.0.1:1080", status.getString("name") + " " + status.getString("host") + ":" + status.getInt("port"));
        // Status exposes name, host and port but never the password.
        assertFalse(status.has("password"));

        // Without a pairing, opening the platform starts nothing and shows a toast asking for a
        // pairing code.
        app.call("proxyOpenPlatform", new JSONObject());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertEquals("请先用配对码添加代理", ShadowToast.getTextOfLatestToast());

        // Forget removes the vault entry entirely, and status goes back to unconfigured.
        app.call("proxyForget", new JSONObject());
        assertNull(new ProxyVault(app.activity).read());
        assertFalse(app.call("proxyStatus", new JSONObject()).getJSONObject("data").getBoolean("configured"));
    }

    @Test
    public void connectStartsTheServiceOnlyWhenVpnPermissionIsGranted() throws Exception {
        App app = new App();
        // Connecting with no saved profile fails before any VPN check.
        assertEquals("请先添加代理配置", message(app.call("proxyConnect", new JSONObject())));
        app.call("proxySave", new JSONObject(MANUAL.toString()));

        // A non-null prepare result means consent is still needed, so connect must launch that
        // intent for VPN_REQUEST.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        // Called through the bridge with a callbackId, the answer is delivered later; it only
        // arrives once the activity result is fed back.
        app.bridge.proxyConnect(new JSONObject().put("callbackId", "denied").toString());
        App.idle();
        assertEquals(ProxyManager.VPN_REQUEST, shadowOf(app.activity).getNextStartedActivityForResult().requestCode);
        // A cancelled consent screen answers VPN_PERMISSION_DENIED, and no service is started.
        app.activity.onActivityResult(ProxyManager.VPN_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals("VPN_PERMISSION_DENIED", app.await("denied").getJSONObject("error").getString("code"));
        assertNull(shadowOf(app.activity).getNextStartedService());

        app.bridge.proxyConnect(new JSONObject().put("callbackId", "granted").toString());
        App.idle();
        // Granted consent answers started and starts PhoneProxyService with the CONNECT action.
        app.activity.onActivityResult(ProxyManager.VPN_REQUEST, Activity.RESULT_OK, null);
        assertTrue(app.await("granted").getJSONObject("data").getBoolean("started"));
        assertEquals(PhoneProxyService.CONNECT, shadowOf(app.activity).getNextStartedService().getAction());

        // A null prepare result means consent is already held, so connect answers started
        // immediately without any consent screen.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(app.call("proxyConnect", new JSONObject()).getJSONObject("data").getBoolean("started"));
        assertEquals(PhoneProxyService.CONNECT, shadowOf(app.activity).getNextStartedService().getAction());
    }
}
