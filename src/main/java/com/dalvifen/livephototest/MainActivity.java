/*
 * The app's start: serves the page from the app's assets on a local HTTP server at
 * http://127.0.0.1:<port>/, shows it in a WebView with LivePhotoBridge as its JavaScript
 * interface, and runs the in-app update check. Camera and file-chooser requests from the page are
 * allowed only for that local origin.
 */
package com.dalvifen.livephototest;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * These request codes are kept apart from ProxyManager.VPN_REQUEST (1031), since
     * onActivityResult tells the results apart by code.
     */
    private static final int CAMERA_REQUEST = 1032;
    private static final int FILE_REQUEST = 1033;

    private WebView webView;
    private LivePhotoBridge bridge;
    private AppUpdateManager appUpdateManager;
    private ServerSocket server;
    private int port;
    /**
     * At most one camera request waits for the system permission dialog at a time.
     */
    private PermissionRequest pendingCamera;
    /**
     * The callback of the open file chooser, answered once with the picked uris or with null.
     */
    private ValueCallback<Uri[]> pendingFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Port 0 lets the system pick a free port, and binding to the loopback address keeps
            // other devices from reaching the page. The 16 is the queue of waiting connections.
            server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            throw new IllegalStateException("无法启动本地页面服务", e);
        }
        port = server.getLocalPort();
        Thread serving = new Thread(this::serve, "live-photo-page");
        // A daemon thread does not keep the process alive; the loop ends when onDestroy closes the
        // socket.
        serving.setDaemon(true);
        serving.start();

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (!CameraOriginPolicy.allows(String.valueOf(request.getOrigin()), port, request.getResources())) {
                    request.deny();
                } else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(request.getResources());
                } else {
                    // A newer request replaces an older one that is still waiting, and the older
                    // one is denied so it is not left unanswered.
                    if (pendingCamera != null) pendingCamera.deny();
                    pendingCamera = request;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (!FileChooserPolicy.allows(view.getUrl(), port)) return false;
                // An earlier chooser that is still open is answered with null, as cancelled,
                // before the new callback is stored.
                if (pendingFiles != null) pendingFiles.onReceiveValue(null);
                pendingFiles = callback;
                try {
                    startActivityForResult(params.createIntent(), FILE_REQUEST);
                } catch (Exception e) {
                    // No app could take the chooser intent, so the callback is dropped and
                    // returning false tells WebView the request was not handled here.
                    pendingFiles = null;
                    return false;
                }
                return true;
            }
        });
        setContentView(webView);

        appUpdateManager = new AppUpdateManager(this);
        bridge = new LivePhotoBridge(this, webView, appUpdateManager);
        webView.addJavascriptInterface(bridge, "LivePhotoBridge");
        // The page loads only after the bridge is registered, so its scripts see LivePhotoBridge
        // from the first load.
        webView.loadUrl("http://127.0.0.1:" + port + "/index.html");
        appUpdateManager.check(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != CAMERA_REQUEST || pendingCamera == null) return;
        // An empty results array, as when the dialog is interrupted, counts as refused.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            pendingCamera.grant(pendingCamera.getResources());
        } else {
            pendingCamera.deny();
        }
        pendingCamera = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ProxyManager.VPN_REQUEST) {
            bridge.onProxyPermissionResult(resultCode);
        } else if (requestCode == FILE_REQUEST && pendingFiles != null) {
            // parseResult turns the chooser's result into uris, or into null for a cancelled
            // choice.
            pendingFiles.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            pendingFiles = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        appUpdateManager.onResume();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        appUpdateManager.close();
        // Closing the socket makes the pending accept throw, and the serve loop then stops because
        // isClosed is true.
        try { server.close(); } catch (Exception ignored) { }
        webView.destroy();
        super.onDestroy();
    }

    /** Answers GET for the page's files from the app's assets; anything else is refused. */
    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                // Requests are served one at a time, so a client that sends nothing holds the loop
                // for at most five seconds.
                client.setSoTimeout(5000);
                InputStream input = client.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                int value;
                // Reads byte by byte until the blank line that ends the headers, or until 8192
                // bytes; a request body is never read.
                while ((value = input.read()) != -1 && head.size() < 8192) {
                    head.write(value);
                    if (head.toString("ISO-8859-1").endsWith("\r\n\r\n")) break;
                }
                String[] line = head.toString("ISO-8859-1").split("\r\n", 2)[0].split(" ");
                // Takes the target from the request line and drops any query or fragment, so 'GET
                // /app.js?v=2 HTTP/1.1' gives '/app.js'.
                String path = line.length > 1 ? line[1].split("[?#]", 2)[0] : "";
                if ("/".equals(path)) path = "/index.html";
                byte[] body = null;
                // Each path segment must start with a letter, digit, '_' or '-', so '.', '..' and
                // hidden names cannot be requested. '/js/app.js' passes, while '/../x' and '/.env'
                // do not.
                if (line.length > 1 && "GET".equals(line[0]) && path.matches("(/[A-Za-z0-9_-][A-Za-z0-9._-]*)+")) {
                    // Asset names are relative, so the leading slash is removed; a missing asset
                    // throws and becomes a 404.
                    try (InputStream asset = getAssets().open(path.substring(1))) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[16384];
                        int read;
                        while ((read = asset.read(buffer)) != -1) out.write(buffer, 0, read);
                        body = out.toByteArray();
                    } catch (Exception ignored) { }
                }
                String status = body == null ? "404 Not Found" : "200 OK";
                if (body == null) body = "Not Found".getBytes(StandardCharsets.UTF_8);
                OutputStream output = client.getOutputStream();
                output.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type(path)
                        + "\r\nContent-Length: " + body.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                output.write(body);
                output.flush();
            } catch (Exception ignored) {
                // A failed or closed connection ends only that request.
            }
        }
    }

    /**
     * Any other ending, such as .svg or .json, is sent as text/plain.
     */
    private static String type(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        if (lower.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (lower.endsWith(".css")) return "text/css; charset=utf-8";
        if (lower.endsWith(".png")) return "image/png";
        return "text/plain; charset=utf-8";
    }
}
