/*
 * Connects a WebView page to native phone features. The page calls the @JavascriptInterface
 * methods with JSON request strings. Most requests carry a callbackId, do their work on a new
 * named thread, and answer later through resolve, which runs window.__livePhotoResolve in the page
 * on the main thread. A success is an object with ok true plus data or statusCode, and
 * resolveError builds the failure shape: ok false and an error holding code, message and detail.
 * getAppVersion, getDeviceInfo and getLaunchUrl return their value directly instead. Files fetched
 * by download go into the cache folder live_downloads, and saveMotionPhoto accepts only paths that
 * resolve inside that folder.
 */
package com.dalvifen.livephototest;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.dalvifen.livephoto.MotionComposer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * One instance serves every page call. Its fields are final and set in the constructor, so the
 * threads it starts read them without extra locking.
 */
public class LivePhotoBridge {
    private final Activity activity;
    private final WebView webView;
    /**
     * Null when the two-argument constructor is used; checkAppUpdate then answers with
     * UPDATE_UNAVAILABLE.
     */
    private final AppUpdateManager appUpdateManager;
    private final ProxyManager proxyManager;
    /**
     * Also serves as the lock in rememberedLoginRequest, so no two login threads interleave a
     * read-modify-save of the stored object.
     */
    private final RememberedLoginVault rememberedLoginVault;
    /**
     * Bound to the main looper so that resolve and setSystemBars can move their WebView and Window
     * calls onto the UI thread, since interface methods are invoked on a WebView background
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds a bridge with no update manager, which turns checkAppUpdate into an error reply.
     */
    public LivePhotoBridge(Activity activity, WebView webView) {
        this(activity, webView, null);
    }

    /**
     * Both helpers are created from the activity, so the bridge must not outlive that activity.
     */
    public LivePhotoBridge(Activity activity, WebView webView, AppUpdateManager appUpdateManager) {
        this.activity = activity;
        this.webView = webView;
        this.appUpdateManager = appUpdateManager;
        proxyManager = new ProxyManager(activity);
        rememberedLoginVault = new RememberedLoginVault(activity);
    }

    /**
     * Passes a permission result code on to proxyManager unchanged; the bridge keeps no state of
     * its own about it.
     */
    void onProxyPermissionResult(int resultCode) {
        proxyManager.permissionResult(resultCode);
    }

    /**
     * A piece of proxy work that turns the parsed request into the data payload. Anything it
     * throws becomes a PHONE_PROXY_FAILED reply.
     */
    private interface ProxyWork {
        JSONObject run(JSONObject request) throws Exception;
    }

    /**
     * Shared runner for the proxy calls. It parses the request on a new thread, runs the work, and
     * wraps the returned object as data under ok true.
     */
    private void proxyRequest(String requestJson, ProxyWork work) {
        new Thread(() -> {
            // Stays empty until parsing succeeds, so an oversized or malformed request is still
            // answered, with an empty callbackId.
            String callbackId = "";
            try {
                // The 8192 limit counts UTF-16 characters, not bytes, and is checked before any
                // parsing work is done.
                if (requestJson.length() > 8192) throw new IllegalArgumentException("代理请求过大");
                JSONObject request = new JSONObject(requestJson);
                callbackId = request.getString("callbackId");
                resolve(callbackId, new JSONObject().put("ok", true).put("data", work.run(request)));
            } catch (Exception e) {
                String code = "PHONE_PROXY_FAILED";
                // The exception's own message reaches the page; the generic text is used only when
                // that message is null.
                String message = e.getMessage() == null ? "代理操作失败，请重试" : e.getMessage();
                resolveError(callbackId, code, message, "");
            }
        }, "matrix-proxy-request").start();
    }

    /**
     * Handles get, save and clear for remembered credentials, picked by the action string. Any
     * action other than save or clear behaves as get.
     */
    private void rememberedLoginRequest(String requestJson, String action) {
        new Thread(() -> {
            String callbackId = "";
            try {
                // Requests longer than 4096 characters are rejected before parsing.
                if (requestJson.length() > 4096) throw new IllegalArgumentException("登录信息过长");
                JSONObject request = new JSONObject(requestJson);
                callbackId = request.getString("callbackId");
                JSONObject data;
                synchronized (rememberedLoginVault) {
                    JSONObject vault = rememberedLoginVault.read();
                    // A missing store is treated as an empty object, so the first save creates it.
                    if (vault == null) vault = new JSONObject();
                    // An explicit mode wins; otherwise the stored lastMode is used, and publisher
                    // when neither exists.
                    String mode = request.optString("mode", vault.optString("lastMode", "publisher"));
                    // String.matches must match the whole string, so only exactly publisher or
                    // member passes.
                    if (!mode.matches("publisher|member")) throw new IllegalArgumentException("登录类型无效");
                    if ("save".equals(action)) {
                        // The account is trimmed but the password is kept exactly as sent. Both
                        // must be 1 to 128 characters long, so a 129-character password is
                        // rejected.
                        String account = request.getString("account").trim();
                        String password = request.getString("password");
                        if (account.isEmpty() || account.length() > 128 || password.isEmpty() || password.length() > 128) {
                            throw new IllegalArgumentException("登录信息无效");
                        }
                        // A save overwrites that mode's entry and makes it lastMode, so a later
                        // get with no mode returns this one.
                        vault.put(mode, new JSONObject().put("account", account).put("password", password));
                        vault.put("lastMode", mode);
                        rememberedLoginVault.save(vault);
                        data = new JSONObject().put("completed", true);
                    } else if ("clear".equals(action)) {
                        // Example: a store holding only publisher and lastMode, cleared for
                        // publisher, has neither mode left, so clear() runs instead of saving an
                        // object with only lastMode.
                        vault.remove(mode);
                        if (vault.has("publisher") || vault.has("member")) rememberedLoginVault.save(vault);
                        else rememberedLoginVault.clear();
                        data = new JSONObject().put("completed", true);
                    } else {
                        // An absent mode answers remembered false with no account or password
                        // fields.
                        JSONObject current = vault.optJSONObject(mode);
                        data = new JSONObject().put("mode", mode).put("remembered", current != null);
                        if (current != null) data.put("account", current.getString("account")).put("password", current.getString("password"));
                    }
                }
                resolve(callbackId, new JSONObject().put("ok", true).put("data", data));
            } catch (Exception e) {
                // Every failure, including bad input, collapses into one code and a fixed message;
                // the exception text is not passed to the page.
                resolveError(callbackId, "REMEMBERED_LOGIN_FAILED", "无法读取或保存登录信息，请重试", "");
            }
        }, "matrix-remembered-login").start();
    }

    /**
     * The three login entry points differ only in the action string they pass on.
     */
    @JavascriptInterface
    public void rememberedLoginGet(String requestJson) { rememberedLoginRequest(requestJson, "get"); }

    @JavascriptInterface
    public void rememberedLoginSave(String requestJson) { rememberedLoginRequest(requestJson, "save"); }

    @JavascriptInterface
    public void rememberedLoginClear(String requestJson) { rememberedLoginRequest(requestJson, "clear"); }

    @JavascriptInterface
    public void proxyStatus(String requestJson) {
        // Answers with proxyManager's summary object as data.
        proxyRequest(requestJson, request -> proxyManager.summary());
    }

    @JavascriptInterface
    public void proxyImport(String requestJson) {
        // A missing code field throws inside the work and is reported as PHONE_PROXY_FAILED.
        proxyRequest(requestJson, request -> proxyManager.importCode(request.getString("code")));
    }

    @JavascriptInterface
    public void proxySave(String requestJson) {
        // The whole parsed request, callbackId included, goes to saveManual.
        proxyRequest(requestJson, request -> proxyManager.saveManual(request));
    }

    @JavascriptInterface
    public void proxyForget(String requestJson) {
        // Returns a fresh summary after forgetting, so the page can redraw from the new state.
        proxyRequest(requestJson, request -> {
            proxyManager.forget();
            return proxyManager.summary();
        });
    }

    @JavascriptInterface
    public void proxyDisconnect(String requestJson) {
        // Answers with an empty data object once disconnect returns.
        proxyRequest(requestJson, request -> {
            proxyManager.disconnect();
            return new JSONObject();
        });
    }

    @JavascriptInterface
    public void proxyOpenPlatform(String requestJson) {
        // Opening runs later on the UI thread, but the empty reply is sent right away. Opening
        // errors show only as a toast and never reach the page.
        proxyRequest(requestJson, request -> {
            activity.runOnUiThread(() -> {
                try {
                    proxyManager.openPlatform();
                } catch (Exception e) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            return new JSONObject();
        });
    }

    /**
     * Runs on the calling thread, not a new one. The reply comes later from the connect callback,
     * or at once if parsing or the configured check fails.
     */
    @JavascriptInterface
    public void proxyConnect(String requestJson) {
        String callbackId = "";
        try {
            callbackId = new JSONObject(requestJson).getString("callbackId");
            // Refuses to start while summary reports configured as false or missing.
            if (!proxyManager.summary().optBoolean("configured")) throw new IllegalStateException("请先添加代理配置");
            // Copied into an effectively final local so the callback lambda can capture it.
            String pending = callbackId;
            proxyManager.connect(granted -> {
                try {
                    if (granted) resolve(pending, new JSONObject().put("ok", true).put("data", new JSONObject().put("started", true)));
                    else resolveError(pending, "VPN_PERMISSION_DENIED", "未获得 VPN 授权，代理没有连接", "");
                } catch (Exception e) {
                    resolveError(pending, "PHONE_PROXY_FAILED", "代理启动失败", "");
                }
            });
        } catch (Exception e) {
            resolveError(callbackId, "PHONE_PROXY_FAILED", e.getMessage(), "");
        }
    }

    /**
     * Synchronous. versionCode is the long form on Android P and later and the older int field
     * before that.
     */
    @JavascriptInterface
    public String getAppVersion() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return new JSONObject().put("versionName", info.versionName)
                    .put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode)
                    .toString();
        } catch (Exception ignored) {
            // Any lookup failure yields an empty JSON object rather than an exception in the page.
            return "{}";
        }
    }

    /**
     * Answers ok as soon as check(true) is posted to the UI thread. The outcome of the check
     * itself is not sent through this callback.
     */
    @JavascriptInterface
    public void checkAppUpdate(String requestJson) {
        String callbackId = "";
        try {
            callbackId = new JSONObject(requestJson).getString("callbackId");
            if (appUpdateManager == null) throw new IllegalStateException("请安装支持更新的新版 App");
            activity.runOnUiThread(() -> appUpdateManager.check(true));
            resolve(callbackId, new JSONObject().put("ok", true));
        } catch (Exception e) {
            resolveError(callbackId, "UPDATE_UNAVAILABLE", "暂时无法检查更新，请稍后重试", "");
        }
    }

    /**
     * Relays an HTTP request from the page through CloudApiClient on a new thread. The reply
     * carries the status code and the response body.
     */
    @JavascriptInterface
    public void requestCloud(String requestJson) {
        new Thread(() -> {
            String callbackId = "";
            try {
                // The cap is 15 * 1024 * 1024 = 15,728,640 characters of request JSON, which
                // covers a Base64 body.
                if (requestJson.length() > 15 * 1024 * 1024) throw new IllegalArgumentException("请求内容过大");
                JSONObject request = new JSONObject(requestJson);
                callbackId = request.getString("callbackId");
                // Headers are optional here; each header value is read as a string.
                JSONObject headerObject = request.optJSONObject("headers");
                Map<String, String> headers = new HashMap<>();
                if (headerObject != null) {
                    java.util.Iterator<String> names = headerObject.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        headers.put(name, headerObject.getString(name));
                    }
                }
                // bodyBase64 takes precedence over body, so binary bodies can be sent. A text body
                // is encoded as UTF-8, and an absent body becomes zero bytes.
                byte[] body = request.has("bodyBase64")
                        ? Base64.decode(request.getString("bodyBase64"), Base64.NO_WRAP)
                        : request.optString("body", "").getBytes(StandardCharsets.UTF_8);
                CloudApiClient.Result result = CloudApiClient.request(request.getString("url"),
                        request.optString("method", "GET"), headers, body);
                Object data;
                // A body that parses as a JSON object is sent as an object, anything else as the
                // raw string. For example, "[1,2]" is not an object and stays a string.
                try { data = new JSONObject(result.body); } catch (Exception ignored) { data = result.body; }
                resolve(callbackId, new JSONObject().put("ok", true)
                        .put("statusCode", result.statusCode).put("data", data));
            } catch (SSLException e) {
                resolveError(callbackId, "CLOUD_TLS_ERROR", "服务器证书校验失败，请检查服务器证书和手机时间", "");
            } catch (SocketTimeoutException e) {
                resolveError(callbackId, "CLOUD_TIMEOUT", "连接矩阵服务器超时，请检查手机网络后重试", "");
            } catch (Exception e) {
                resolveError(callbackId, "CLOUD_REQUEST_ERROR", e.getMessage() == null
                        ? "连接矩阵服务器失败" : e.getMessage(), "");
            }
        }, "matrix-cloud-request").start();
    }

    /**
     * Returns the data URI of the activity's current intent, or an empty string when there is
     * none.
     */
    @JavascriptInterface
    public String getLaunchUrl() {
        Uri uri = activity.getIntent().getData();
        return uri == null ? "" : uri.toString();
    }

    @JavascriptInterface
    public void shareToPlatform(String requestJson) {
        // No callback is resolved here; any reply is left to the task running on its own thread.
        new Thread(new XhsShareTask(activity, requestJson), "matrix-xhs-share").start();
    }

    @JavascriptInterface
    public void openExternal(String requestJson) {
        String callbackId = "";
        try {
            JSONObject request = new JSONObject(requestJson);
            // optString lets a missing callbackId become an empty id instead of throwing.
            callbackId = request.optString("callbackId");
            Uri uri = Uri.parse(request.getString("url"));
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null) {
                throw new IllegalArgumentException("发布链接必须使用 HTTPS");
            }
            String pending = callbackId;
            activity.runOnUiThread(() -> {
                try {
                    // The reply is sent only after startActivity returns without error on the UI
                    // thread.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    resolve(pending, new JSONObject().put("ok", true));
                } catch (Exception error) {
                    resolveError(pending, "OPEN_FAILED", "无法打开发布平台", error.toString());
                }
            });
        } catch (Exception error) {
            resolveError(callbackId, "OPEN_FAILED", error.getMessage(), "");
        }
    }

    /**
     * Composes a live photo from the request, saves it through LivePhotoSaver, and replies with
     * the saver's result object as it is, without an added ok wrapper.
     */
    @JavascriptInterface
    public void composeLivePhoto(String requestJson) {
        new Thread(() -> {
            String callbackId = "";
            // Empty until compose returns, so the finally block still calls cleanup when composing
            // fails early.
            String tempDirectory = "";
            try {
                JSONObject request = new JSONObject(requestJson);
                callbackId = request.optString("callbackId");
                JSONObject composed = new JSONObject(MotionComposer.compose(activity, requestJson));
                tempDirectory = composed.optString("directory");
                String imagePath = composed.getString("imagePath");
                // Defaults to MATRIX_ followed by the current epoch milliseconds when the page
                // gives no name.
                String fileName = request.optString("fileName", "MATRIX_" + System.currentTimeMillis());
                String videoPath = composed.optString("videoPath");
                // When a separate video file exists, any requested name is replaced by a random
                // UUID name ending in _vivo.
                if (!videoPath.isEmpty()) fileName = "MATRIX_" + UUID.randomUUID().toString() + "_vivo";
                // The check ignores case, so a.PNG gives .png; any other suffix saves as .jpg.
                String extension = imagePath.toLowerCase().endsWith(".png") ? ".png"
                        : imagePath.toLowerCase().endsWith(".webp") ? ".webp" : ".jpg";
                JSONObject saveResult = LivePhotoSaver.save(activity, imagePath, fileName + extension, videoPath, "");
                resolve(callbackId, saveResult);
            } catch (Exception error) {
                resolveError(callbackId, "COMPOSE_FAILED", error.getMessage(), "");
            } finally {
                // Cleanup errors are swallowed so they cannot replace the reply already sent.
                try { MotionComposer.cleanup(activity, tempDirectory); } catch (Exception ignored) {}
            }
        }, "matrix-live-compose").start();
    }

    /**
     * Builds a single-file motion photo for publishing and uploads it. The target URL is checked
     * before composing, so a bad URL fails without doing that work.
     */
    @JavascriptInterface
    public void uploadPublishPhoto(String requestJson) {
        new Thread(() -> {
            String callbackId = "";
            String tempDirectory = "";
            try {
                JSONObject request = new JSONObject(requestJson);
                callbackId = request.getString("callbackId");
                String publishPath = CloudApiClient.validateUrl(request.getString("url")).getRawPath();
                if (!CloudApiClient.isPublishMediaPath(publishPath)) throw new IllegalArgumentException("实况上传地址无效");
                JSONObject composed = new JSONObject(MotionComposer.composeForPublish(activity, requestJson));
                tempDirectory = composed.getString("directory");
                // Canonical paths resolve .. and links before the parent is compared with the temp
                // directory.
                File file = new File(composed.getString("imagePath")).getCanonicalFile();
                File allowed = new File(tempDirectory).getCanonicalFile();
                // Upload goes ahead only when the image sits directly in the temp directory and no
                // separate video was produced, meaning the result is one combined file.
                if (!file.getParentFile().equals(allowed) || !composed.optString("videoPath").isEmpty()) {
                    throw new IllegalStateException("实况文件未完整封装");
                }
                Map<String, String> headers = new HashMap<>();
                // Unlike requestCloud, headers are required here; a missing object throws and is
                // reported as LIVE_PUBLISH_PREPARE_FAILED.
                JSONObject headerObject = request.getJSONObject("headers");
                java.util.Iterator<String> names = headerObject.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    headers.put(name, headerObject.getString(name));
                }
                CloudApiClient.Result result = CloudApiClient.uploadMotionPhoto(request.getString("url"), headers, file);
                Object data;
                try { data = new JSONObject(result.body); } catch (Exception ignored) { data = result.body; }
                resolve(callbackId, new JSONObject().put("ok", true)
                        .put("statusCode", result.statusCode).put("data", data));
            } catch (Exception error) {
                resolveError(callbackId, "LIVE_PUBLISH_PREPARE_FAILED", error.getMessage() == null
                        ? "实况准备失败，请重试" : error.getMessage(), "");
            } finally {
                try { MotionComposer.cleanup(activity, tempDirectory); } catch (Exception ignored) {}
            }
        }, "matrix-live-publish").start();
    }

    /**
     * Posted to the main thread because Window and view calls must run there. Every error,
     * including an unparsable colour, is swallowed, leaving the bars unchanged.
     */
    @JavascriptInterface
    public void setSystemBars(String background, boolean darkIcons) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
                    // IllegalArgumentException otherwise.
                    int value = Color.parseColor(background);
                    Window window = activity.getWindow();
                    window.setStatusBarColor(value);
                    window.setNavigationBarColor(value);
                    if (webView != null) webView.setBackgroundColor(value);

                    // Reads the current flags and changes just the light-bar bits, so other
                    // visibility flags are kept.
                    int visibility = window.getDecorView().getSystemUiVisibility();
                    if (darkIcons) visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    else visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

                    // The light navigation bar flag exists only from API 26, so it is set only on
                    // O and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (darkIcons) visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                        else visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    }

                    window.getDecorView().setSystemUiVisibility(visibility);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Synchronous; returns an empty object if building the JSON fails.
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put("brand", Build.BRAND);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("sdkInt", Build.VERSION.SDK_INT);
            json.put("androidVersion", Build.VERSION.RELEASE);
            json.put("isEmulator", isEmulator());
            return json.toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    /**
     * Downloads on a new thread and replies with the result of downloadToCache. A missing url
     * becomes an empty string, which downloadToCache rejects.
     */
    @JavascriptInterface
    public void download(final String requestJson) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String callbackId = "";
                try {
                    JSONObject request = new JSONObject(requestJson);
                    callbackId = request.optString("callbackId", "");
                    String url = request.optString("url", "");
                    // A missing file name falls back to download.bin.
                    String fileName = request.optString("fileName", "download.bin");
                    JSONObject result = downloadToCache(url, fileName);
                    resolve(callbackId, result);
                } catch (Exception error) {
                    resolveError(callbackId, "DOWNLOAD_ERROR", error.getMessage(), error.toString());
                }
            }
        }, "live-photo-download").start();
    }

    @JavascriptInterface
    public void saveMotionPhoto(final String requestJson) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String callbackId = "";
                try {
                    JSONObject request = new JSONObject(requestJson);
                    callbackId = request.optString("callbackId", "");

                    // On API 28 and lower, saving needs WRITE_EXTERNAL_STORAGE; without it the
                    // call replies PERMISSION_DENIED and returns before touching any file.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                            && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        resolveError(callbackId, "PERMISSION_DENIED", "未授予存储权限",
                                "Android 9 及以下需要 WRITE_EXTERNAL_STORAGE，请在系统设置中开启后重试");
                        return;
                    }

                    // Both paths must resolve inside live_downloads. The video is optional and
                    // checked only when one is given.
                    String filePath = requireDownloadedFile(request.optString("filePath", ""));
                    String fileName = request.optString("fileName", "");
                    String videoFilePath = request.optString("videoFilePath", "");
                    if (!videoFilePath.isEmpty()) videoFilePath = requireDownloadedFile(videoFilePath);
                    String videoFileName = request.optString("videoFileName", "");
                    JSONObject result = LivePhotoSaver.save(activity, filePath, fileName,
                            videoFilePath, videoFileName);
                    resolve(callbackId, result);
                } catch (Exception error) {
                    resolveError(callbackId, "SAVE_ERROR", error.getMessage(), error.toString());
                }
            }
        }, "live-photo-save").start();
    }

    /**
     * Fetches the URL into cacheDir/live_downloads and returns ok, the absolute path, the byte
     * count and the status code.
     */
    private JSONObject downloadToCache(String rawUrl, String rawFileName) throws Exception {
        if (rawUrl == null || rawUrl.isEmpty()) {
            throw new IllegalArgumentException("url 为空");
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(rawUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Allows 15 s to connect and 60 s between reads, since media bodies can be large.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "*/*");

            int statusCode = connection.getResponseCode();
            // Only 200 and 206 count as success; any other code throws an HTTP error with that
            // number.
            if (statusCode != HttpURLConnection.HTTP_OK
                    && statusCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new IllegalStateException("HTTP " + statusCode);
            }

            File downloadDir = new File(activity.getCacheDir(), "live_downloads");
            // mkdirs runs only when the folder is missing, and fails the download if it cannot
            // create it.
            if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                throw new IllegalStateException("无法创建下载缓存目录");
            }

            // An existing file with the same cleaned name is overwritten.
            File outputFile = new File(downloadDir, sanitizeFileName(rawFileName));
            long totalBytes;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(outputFile)) {
                totalBytes = copy(input, output);
                output.flush();
            }

            JSONObject result = new JSONObject();
            result.put("ok", true);
            result.put("path", outputFile.getAbsolutePath());
            result.put("bytes", totalBytes);
            result.put("statusCode", statusCode);
            return result;
        } finally {
            if (connection != null) {
                // Disconnect runs in finally, so the connection is released on both success and
                // error.
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the canonical path only when it lies strictly inside live_downloads. Canonicalising
     * first turns cache/live_downloads/../x.jpg into cache/x.jpg, which is then rejected.
     */
    private String requireDownloadedFile(String path) throws Exception {
        File base = new File(activity.getCacheDir(), "live_downloads").getCanonicalFile();
        File file = new File(path).getCanonicalFile();
        // Appending the separator rejects the folder itself and siblings such as live_downloads2
        // that share the prefix.
        if (path.isEmpty() || !file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IllegalArgumentException("文件路径无效");
        }
        return file.getPath();
    }

    /**
     * Both arguments are quoted as JavaScript string literals, so the page receives the result as
     * JSON text to parse. Nothing is delivered if webView is null.
     */
    private void resolve(String callbackId, JSONObject result) {
        final String script = "window.__livePhotoResolve("
                + JSONObject.quote(callbackId) + ","
                + JSONObject.quote(result.toString()) + ");";
        // evaluateJavascript must be called on the UI thread, and every worker thread reaches the
        // page through this post.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    /**
     * A null message becomes a generic text and a null detail becomes empty. A failure while
     * building the object is swallowed, so no reply is sent in that case.
     */
    private void resolveError(String callbackId, String code, String message, String detail) {
        try {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", message == null ? "未知错误" : message);
            error.put("detail", detail == null ? "" : detail);

            JSONObject result = new JSONObject();
            result.put("ok", false);
            result.put("error", error);
            resolve(callbackId, result);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies through a 64 KiB buffer until read returns -1 at end of stream, and returns the total
     * bytes written.
     */
    private static long copy(InputStream input, OutputStream output) throws Exception {
        byte[] buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Replaces \ / : * ? " < > | with _ and strips trailing spaces and dots. Example: " a/b:c.jpg.
     * " is trimmed, becomes a_b_c.jpg., then a_b_c.jpg.
     */
    private static String sanitizeFileName(String raw) {
        String name = raw == null ? "" : raw.trim();
        // Empty or null input becomes LIVE_ plus the current milliseconds plus .jpg.
        if (name.isEmpty()) {
            name = "LIVE_" + System.currentTimeMillis() + ".jpg";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == '\\' || ch == '/' || ch == ':' || ch == '*' || ch == '?'
                    || ch == '\"' || ch == '<' || ch == '>' || ch == '|') {
                builder.append('_');
            } else {
                builder.append(ch);
            }
        }
        String cleaned = builder.toString();
        while (cleaned.endsWith(" ") || cleaned.endsWith(".")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }
        // A name made only of dots or spaces, such as .., is emptied by the strip loop and falls
        // back to LIVE_ plus milliseconds, with no extension.
        if (cleaned.isEmpty()) {
            cleaned = "LIVE_" + System.currentTimeMillis();
        }
        return cleaned;
    }

    /**
     * A heuristic over build strings; true when the fingerprint or model carries a known emulator
     * marker.
     */
    private static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for");
    }
}
