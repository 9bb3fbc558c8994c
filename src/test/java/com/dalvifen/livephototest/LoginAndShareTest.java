/*
 * Covers two bridge features. The remembered-login store saves one login per mode and is read back
 * after a new App plays the part of a restart. shareToPlatform turns staged images into a send
 * intent for the platform app. The share test waits with started(), which returns the next started
 * intent, or null once a toast appears instead, so both the accepted and the refused share can be
 * observed.
 */
package com.dalvifen.livephototest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Remembered logins and sharing to the platform, through the bridge that MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndShareTest {
    @Test
    public void rememberedLoginsPerModeSurviveARestartAndClear() throws Exception {
        App app = new App();
        // The account is saved with surrounding spaces, and the later read shows they are trimmed.
        app.call("rememberedLoginSave", new JSONObject().put("mode", "publisher").put("account", " pub ").put("password", "a1"));
        app.call("rememberedLoginSave", new JSONObject().put("mode", "member").put("account", "mem").put("password", "b2"));
        // A second App over the same application storage plays the part of a restart.
        App again = new App();
        // Without a mode, the most recently saved login (member here) is returned together with
        // its mode.
        JSONObject last = again.call("rememberedLoginGet", new JSONObject()).getJSONObject("data");
        assertEquals("member mem b2", last.getString("mode") + " " + last.getString("account") + " " + last.getString("password"));
        assertEquals("pub", again.call("rememberedLoginGet", new JSONObject().put("mode", "publisher"))
                .getJSONObject("data").getString("account"));

        again.call("rememberedLoginClear", new JSONObject().put("mode", "member"));
        // Clearing one mode leaves the other remembered; only after both are cleared does the
        // vault read null.
        assertFalse(again.call("rememberedLoginGet", new JSONObject().put("mode", "member")).getJSONObject("data").getBoolean("remembered"));
        assertTrue(again.call("rememberedLoginGet", new JSONObject().put("mode", "publisher")).getJSONObject("data").getBoolean("remembered"));
        again.call("rememberedLoginClear", new JSONObject().put("mode", "publisher"));
        assertNull(new RememberedLoginVault(again.activity).read());

        // An unknown mode and an empty password are each refused with the same code, and the vault
        // stays empty afterwards.
        for (JSONObject bad : new JSONObject[]{
                new JSONObject().put("mode", "admin"),
                new JSONObject().put("mode", "member").put("account", "mem").put("password", "")}) {
            JSONObject got = again.call("rememberedLoginSave", bad);
            assertEquals("REMEMBERED_LOGIN_FAILED", got.getJSONObject("error").getString("code"));
        }
        assertNull(new RememberedLoginVault(again.activity).read());
    }

    /**
     * Polls up to 1500 times at 10 ms and returns as soon as an intent starts or any toast exists.
     * When only a toast appeared, the returned intent is null.
     */
    private static Intent started(App app) throws Exception {
        for (int i = 0; i < 1500; i++) {
            App.idle();
            Intent intent = shadowOf(app.activity).getNextStartedActivity();
            if (intent != null || ShadowToast.getTextOfLatestToast() != null) return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void shareSendsTheDownloadedImagesAndTextToThePlatformApp() throws Exception {
        App app = new App();
        JSONArray images = new JSONArray().put(app.download("a.jpg", App.jpeg())).put(app.download("b.jpg", App.jpeg()));
        // shareToPlatform takes its payload as a JSON string and works asynchronously, hence the
        // polling helper.
        app.bridge.shareToPlatform(new JSONObject().put("title", "标题").put("text", "正文").put("images", images).toString());
        Intent intent = started(app);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals(XhsShareTask.PLATFORM_PACKAGE, intent.getPackage());
        // The title and the text are joined with a newline into EXTRA_TEXT.
        assertEquals("标题\n正文", intent.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the receiving app open the content URIs without file access of its
        // own.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("content", uris.get(1).getScheme());
        // The second URI reads back exactly the staged JPEG bytes.
        assertArrayEquals(App.jpeg(), App.read(app.activity.getContentResolver().openInputStream(uris.get(1))));

        File outside = new File(app.activity.getFilesDir(), "c.jpg");
        Files.write(outside.toPath(), App.jpeg());
        // An image outside the download folder makes the whole share invalid: no intent starts,
        // and a toast asks the user to choose again.
        app.bridge.shareToPlatform(new JSONObject().put("text", "x").put("images", new JSONArray().put(outside.getPath())).toString());
        assertNull(started(app));
        assertEquals("分享内容无效，请重新选择图片", ShadowToast.getTextOfLatestToast());
    }
}
