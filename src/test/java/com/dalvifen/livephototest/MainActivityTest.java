package com.dalvifen.livephototest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Also the README's start command: it prints what the started app served and answered. */
    @Test
    public void startsServesPageAndRegistersBridge() throws Exception {
        App app = new App();
        // The page is served over loopback HTTP on a port chosen at start.
        assertTrue(app.pageUrl().matches("http://127\\.0\\.0\\.1:\\d+/index\\.html"));
        String page = App.get(app.pageUrl());
        // App.get puts the status code ahead of the body, so one string carries both the status
        // and the page content.
        assertTrue(page.startsWith("200 ") && page.contains("window.__livePhotoResolve"));
        // Unknown files under the same root answer 404.
        assertTrue(App.get(app.pageUrl().replace("index.html", "missing.js")).startsWith("404 "));
        System.out.println("served " + app.pageUrl() + "\n" + page);
        System.out.println("getDeviceInfo " + app.bridge.getDeviceInfo());
        System.out.println("getAppVersion " + app.bridge.getAppVersion());
    }

    static final class Camera extends PermissionRequest {
        /**
         * granted is null until the client answers, true after grant and false after deny.
         */
        final String origin; Boolean granted;
        Camera(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { granted = false; }
    }

    @Test
    public void cameraAndFileChooserOnlyForOwnOrigin() throws Exception {
        App app = new App();
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        String own = app.pageUrl().replace("/index.html", "/");
        Camera foreign = new Camera("https://example.com/");
        // A foreign origin is denied straight away.
        chrome.onPermissionRequest(foreign);
        assertFalse(foreign.granted);
        Camera asking = new Camera(own);
        chrome.onPermissionRequest(asking);
        // The page's own origin gets no answer yet; the client is waiting on the runtime camera
        // permission.
        assertEquals(null, asking.granted);
        shadowOf(app.activity).grantPermissions(Manifest.permission.CAMERA);
        // Simulates the system's answer: request code 1032 with result 0, PERMISSION_GRANTED,
        // after which the client grants the pending request.
        app.activity.onRequestPermissionsResult(1032, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertTrue(asking.granted);

        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public android.content.Intent createIntent() {
                return new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        // For its own page the client accepts the chooser and starts the params' GET_CONTENT
        // intent.
        assertTrue(chrome.onShowFileChooser(app.webView, value -> { }, params));
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, shadowOf(app.activity).getNextStartedActivity().getAction());
        app.webView.loadUrl("https://example.com/index.html");
        // Once the WebView shows a foreign URL, the chooser is refused.
        assertFalse(chrome.onShowFileChooser(app.webView, value -> { }, params));
    }
}
