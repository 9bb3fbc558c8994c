/*
 * Stores the one phone proxy profile as JSON text under a single key in app-private preferences.
 * save overwrites it and clear removes it, both committing synchronously, and read returns null
 * when nothing is stored or the text does not parse.
 */
package com.dalvifen.livephototest;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * 手机代理配置：只保存一份，放在 App 私有存储中。
 */
final class ProxyVault {
    private final SharedPreferences preferences;

    ProxyVault(Context context) {
        preferences = context.getSharedPreferences("phone-proxy", Context.MODE_PRIVATE);
    }

    JSONObject read() {
        try {
            String saved = preferences.getString("profile", null);
            return saved == null ? null : new JSONObject(saved);
        } catch (Exception ignored) {
            return null;
        }
    }

    void save(JSONObject profile) {
        preferences.edit().putString("profile", profile.toString()).commit();
    }

    void clear() {
        preferences.edit().remove("profile").commit();
    }
}
