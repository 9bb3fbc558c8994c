/*
 * The page's side of the phone proxy: checks and saves a profile typed in by hand or claimed from
 * the cloud with a pairing code, summarises it without the password, and starts or stops
 * PhoneProxyService after the user grants VPN permission.
 */
package com.dalvifen.livephototest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

final class ProxyManager {
    /** Request code of the VPN permission screen; MainActivity hands its result back. */
    static final int VPN_REQUEST = 1031;

    /**
     * Told once whether VPN permission was granted and the service was started.
     */
    interface Callback { void done(boolean granted); }

    private final Activity activity;
    private final ProxyVault vault;
    /**
     * The callback waiting for the VPN permission screen. A second connect before the answer
     * replaces it, and only the latest one is called.
     */
    private Callback pending;

    ProxyManager(Activity activity) {
        this.activity = activity;
        vault = new ProxyVault(activity);
    }

    /**
     * Credentials are all-or-nothing: both empty means no login, otherwise each must be 1 to 255
     * UTF-8 bytes, the SOCKS5 limits. For example, user 'bob' with an empty password is rejected,
     * while both empty passes.
     */
    static void validate(JSONObject profile) throws Exception {
        if (profile.optString("host").trim().isEmpty()) throw new IllegalArgumentException("请填写代理服务器地址");
        int port = profile.optInt("port", 0);
        if (port < 1 || port > 65535) throw new IllegalArgumentException("代理端口需为 1–65535");
        int user = profile.optString("username").getBytes(StandardCharsets.UTF_8).length;
        int password = profile.optString("password").getBytes(StandardCharsets.UTF_8).length;
        if ((user > 0 || password > 0) && (user < 1 || user > 255 || password < 1 || password > 255)) {
            throw new IllegalArgumentException("代理用户名和密码需为 1–255 字节");
        }
        if (profile.optString("name").trim().isEmpty()) throw new IllegalArgumentException("请填写代理名称");
    }

    /**
     * The username and password never appear in the summary. PhoneProxyService's status keys are
     * merged last, so a status key with the same name as a profile key wins.
     */
    JSONObject summary() throws Exception {
        JSONObject profile = vault.read();
        JSONObject summary = new JSONObject().put("configured", profile != null);
        if (profile != null) {
            summary.put("name", profile.optString("name")).put("host", profile.optString("host"))
                    .put("port", profile.optInt("port"));
        }
        JSONObject status = PhoneProxyService.status();
        for (Iterator<String> keys = status.keys(); keys.hasNext(); ) {
            String key = keys.next();
            summary.put(key, status.get(key));
        }
        return summary;
    }

    JSONObject saveManual(JSONObject request) throws Exception {
        // profile keeps only host, port, username, password and name, so a manual save replaces a
        // paired profile and drops its base, pairId and reportToken.
        JSONObject profile = profile(request);
        validate(profile);
        vault.save(profile);
        return summary();
    }

    JSONObject importCode(String code) throws Exception {
        JSONObject pairing;
        try {
            // The code is URL-safe Base64 of a JSON object carrying base, pairId and secret; any
            // decode or parse failure gives the same error.
            pairing = new JSONObject(new String(Base64.decode(code.trim(), Base64.URL_SAFE | Base64.NO_WRAP),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalArgumentException("配对码无效");
        }
        String base = pairing.optString("base").replaceAll("/+$", "");
        String pairId = pairing.optString("pairId");
        String secret = pairing.optString("secret");
        // pairId must be 36 characters of lowercase hex and dashes, the length of a UUID's text
        // form.
        if (base.isEmpty() || !pairId.matches("[a-f0-9-]{36}") || secret.isEmpty()) {
            throw new IllegalArgumentException("配对码无效");
        }
        CloudApiClient.Result result = CloudApiClient.request(base + "/api/v1/proxy-pairings/" + pairId + "/claim",
                "POST", Collections.singletonMap("Content-Type", "application/json"),
                new JSONObject().put("secret", secret).toString().getBytes(StandardCharsets.UTF_8));
        if (result.statusCode < 200 || result.statusCode >= 300) {
            throw new IllegalStateException("配对失败，配对码可能已过期（" + result.statusCode + "）");
        }
        JSONObject answer = new JSONObject(result.body);
        JSONObject profile = profile(answer.getJSONObject("profile"));
        validate(profile);
        // The pairing's base, pairId and reportToken are stored beside the profile; openPlatform
        // later needs base.
        vault.save(profile.put("base", base).put("pairId", pairId).put("reportToken", answer.getString("reportToken")));
        return summary();
    }

    void disconnect() {
        if (PhoneProxyService.active()) {
            // Only a running service is told to disconnect, so forget on an idle proxy starts
            // nothing.
            activity.startService(new Intent(activity, PhoneProxyService.class).setAction(PhoneProxyService.DISCONNECT));
        }
    }

    void forget() {
        disconnect();
        vault.clear();
    }

    void openPlatform() {
        JSONObject profile = vault.read();
        if (profile == null || profile.optString("base").isEmpty()) throw new IllegalStateException("请先用配对码添加代理");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(profile.optString("base"))));
    }

    void connect(Callback callback) {
        activity.runOnUiThread(() -> {
            // prepare returns null when the app already holds VPN permission. Otherwise its intent
            // opens the system screen, whose result MainActivity hands back under VPN_REQUEST.
            Intent permission = VpnService.prepare(activity);
            if (permission == null) {
                start();
                callback.done(true);
            } else {
                pending = callback;
                activity.startActivityForResult(permission, VPN_REQUEST);
            }
        });
    }

    void permissionResult(int resultCode) {
        Callback callback = pending;
        // pending is cleared before the callback runs, so a callback that connects again can store
        // a new one.
        pending = null;
        if (resultCode == Activity.RESULT_OK) start();
        if (callback != null) callback.done(resultCode == Activity.RESULT_OK);
    }

    private void start() {
        Intent intent = new Intent(activity, PhoneProxyService.class).setAction(PhoneProxyService.CONNECT);
        // From Android 8 on, a background start has to go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent);
        else activity.startService(intent);
    }

    private static JSONObject profile(JSONObject source) throws Exception {
        // Host and name are trimmed, but the credentials are kept as typed; a missing port becomes
        // 0, which validate rejects.
        return new JSONObject().put("host", source.optString("host").trim()).put("port", source.optInt("port", 0))
                .put("username", source.optString("username")).put("password", source.optString("password"))
                .put("name", source.optString("name").trim());
    }
}
