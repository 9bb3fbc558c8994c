/*
 * Keeps the remembered logins as one JSON object under a single key of app-private preferences.
 * save overwrites the whole object and clear removes it, each committing synchronously, and read
 * returns null when nothing is saved or the text fails to parse.
 */
package com.dalvifen.livephototest;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * 记住的登录信息（发布者与成员），放在 App 私有存储中。
 */
final class RememberedLoginVault {
    private final SharedPreferences preferences;

    RememberedLoginVault(Activity activity) {
        preferences = activity.getSharedPreferences("remembered-login", Context.MODE_PRIVATE);
    }

    JSONObject read() {
        try {
            String saved = preferences.getString("logins", null);
            return saved == null ? null : new JSONObject(saved);
        } catch (Exception ignored) {
            return null;
        }
    }

    void save(JSONObject logins) {
        preferences.edit().putString("logins", logins.toString()).commit();
    }

    void clear() {
        preferences.edit().remove("logins").commit();
    }
}
