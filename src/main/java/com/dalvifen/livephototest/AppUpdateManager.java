/*
 * Runs an in-app update flow on one background worker: check() fetches a small JSON manifest from
 * the URL in the app's meta-data, parses it into a Release, and offers a dialog when that release
 * is newer and fits the device's SDK level. Accepting starts download(), which follows redirects,
 * streams the APK through AppUpdatePolicy.copyVerified into a temp file, then has validate() check
 * hash, package, version and signers before renaming it into the cache. install() validates again
 * and opens the system installer, or first sends the user to the unknown-sources setting, after
 * which onResume() resumes from the saved release JSON. The busy flag keeps check, download and
 * install from overlapping, the volatile connection lets cancel and close() disconnect a running
 * request, and close() stops all further work.
 */
package com.dalvifen.livephototest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 内置 App 更新入口：读取清单中声明的更新，下载并校验安装包后打开系统安装器。
 */
public final class AppUpdateManager {
    public static final String MANIFEST_META = "com.moya.mobile.UPDATE_MANIFEST_URL";

    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * A single thread, so manifest reads, downloads and install validation run one after another,
     * off the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set while a check, download or install is queued or running; each entry point claims it with
     * compareAndSet and its worker task clears it in finally.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * A non-null progress or dialog makes check() and offer() back off, so two update prompts
     * never stack.
     */
    private ProgressDialog progress;
    private AlertDialog dialog;
    /**
     * Set by close(); the worker and the download progress callback read it from other threads,
     * hence volatile.
     */
    private volatile boolean closed;
    /**
     * The request currently opened by open(), kept so the cancel button and close() can disconnect
     * it from the UI thread and unblock a pending read.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean downloadCancelled;

    public AppUpdateManager(Activity activity) {
        this.activity = activity;
        // This preference file holds the last-check time, the pending-release JSON and the
        // permission-pending flag.
        preferences = activity.getSharedPreferences("app-update", Context.MODE_PRIVATE);
    }

    /**
     * False once close() ran or the activity is finishing or destroyed; UI work checks it so
     * nothing is shown on a dead window.
     */
    private boolean alive() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Re-checks alive() on the UI thread itself, because the activity may die between posting and
     * running.
     */
    private void ui(Runnable work) {
        activity.runOnUiThread(() -> {
            if (alive()) work.run();
        });
    }

    private void toast(String text) {
        ui(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }

    public JSONObject version() throws Exception {
        PackageInfo info = installed();
        return new JSONObject().put("versionName", info.versionName).put("versionCode", code(info));
    }

    /**
     * Requests signing data as well, because validate() compares the installed app's signer
     * digests with the archive's; API 28 and later use GET_SIGNING_CERTIFICATES.
     */
    private PackageInfo installed() throws Exception {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), flags);
    }

    private static long code(PackageInfo info) {
        // API 28 and later read the full long version code; older levels read the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private URI endpoint() throws Exception {
        ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
                activity.getPackageName(), PackageManager.GET_META_DATA);
        // The manifest URL comes from the application meta-data key MANIFEST_META and is vetted by
        // AppUpdatePolicy.manifestUrl before use.
        return AppUpdatePolicy.manifestUrl(info.metaData.getString(MANIFEST_META, ""));
    }

    /**
     * Manual checks report every outcome by toast; automatic checks stay silent and are skipped
     * when the last successful one was under six hours ago.
     */
    public void check(boolean manual) {
        if (!alive() || dialog != null || progress != null
                || !busy.compareAndSet(false, true)) {
            if (manual && alive()) toast("更新检查或下载正在进行中");
            return;
        }
        long checked = preferences.getLong("last-check", 0);
        long delta = System.currentTimeMillis() - checked;
        // delta >= 0 makes a stored time in the future count as due. Example: a check two hours
        // ago gives delta 7,200,000 ms, below 21,600,000, so an automatic call releases busy and
        // returns.
        if (!manual && delta >= 0 && delta < 6 * 60 * 60 * 1000L) {
            busy.set(false);
            return;
        }
        if (manual) toast("正在检查 App 更新…");
        worker.execute(() -> {
            try {
                URI manifest = endpoint();
                Release release = new Release(new JSONObject(readManifest(manifest)),
                        manifest, activity.getPackageName());
                // The time is stored only after the manifest parsed into a valid Release, so
                // failed fetches do not delay the next automatic check.
                preferences.edit().putLong("last-check", System.currentTimeMillis()).apply();
                PackageInfo local = installed();
                // Order matters: a version that is not newer is reported before an SDK mismatch,
                // and only a newer, compatible release reaches the dialog.
                if (release.versionCode <= code(local)) {
                    if (manual) toast("当前已是最新版本");
                } else if (release.minSdk > Build.VERSION.SDK_INT) {
                    if (manual) toast("新版 App 暂不支持当前 Android 系统");
                } else {
                    ui(() -> offer(release));
                }
            } catch (Exception e) {
                if (manual) toast("暂时无法检查更新，请检查网络或稍后重试");
            } finally {
                // busy is released when the check ends, before the offer is answered; the dialog
                // field then blocks a second offer.
                busy.set(false);
            }
        });
    }

    private void offer(Release release) {
        // Re-checked on the UI thread because the check ran in the background. The size is shown
        // in MiB, e.g. 15,728,640 bytes gives 15.0 MB.
        if (dialog != null || progress != null) return;
        String body = "发现新版 " + release.versionName + "\n\n"
                + release.notes + "\n\n"
                + "下载大小：" + String.format(Locale.CHINA, "%.1f MB", release.size / 1_048_576d) + "\n"
                + "覆盖安装会保留账号、登录信息及本地设置，请勿卸载旧版。";
        dialog = new AlertDialog.Builder(activity)
                .setTitle("发现 App 更新")
                .setMessage(body)
                .setNegativeButton("稍后提醒", null)
                .setPositiveButton("下载新版", (ignored, which) -> download(release))
                .create();
        // Clearing the field on dismiss lets later checks offer again.
        dialog.setOnDismissListener(ignored -> dialog = null);
        dialog.show();
    }

    private HttpURLConnection open(URI target) throws Exception {
        // Refuses to start once closed or interrupted (shutdownNow interrupts the worker), and
        // publishes the connection before setup so cancel can reach it; redirects are disabled so
        // download() can vet each Location itself.
        if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedException();
        HttpURLConnection next = (HttpURLConnection) target.toURL().openConnection();
        connection = next;
        next.setInstanceFollowRedirects(false);
        next.setConnectTimeout(15_000);
        next.setReadTimeout(30_000);
        next.setUseCaches(false);
        next.setRequestMethod("GET");
        return next;
    }

    /**
     * Accepts only HTTP 200 and caps the body at 64 KiB; the finally block disconnects and clears
     * the shared field on every path.
     */
    private String readManifest(URI manifest) throws Exception {
        HttpURLConnection connection = open(manifest);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("Update metadata unavailable");
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Also aborts when close() runs mid-read. Example: 63 KiB already read plus a
                    // 4096-byte chunk makes 68,608 bytes, over 65,536, so it fails.
                    if (out.size() + read > 64 * 1024 || closed) throw new Exception("Invalid manifest size");
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
            this.connection = null;
        }
    }

    private File directory() {
        return new File(activity.getCacheDir(), "app-updates");
    }

    private File apk(Release release) throws Exception {
        // The name depends only on versionCode, so a finished download of the same release can be
        // reused; AppUpdatePolicy.apkFile vets the path.
        return AppUpdatePolicy.apkFile(directory(), "update-" + release.versionCode + ".apk");
    }

    /**
     * Called on the UI thread from the offer button; the progress dialog cannot be dismissed by
     * back or outside taps, leaving its cancel button as the way to stop.
     */
    private void download(Release release) {
        if (!busy.compareAndSet(false, true)) return;
        if (!alive()) return;
        downloadCancelled = false;
        progress = new ProgressDialog(activity);
        progress.setTitle("正在下载新版 App");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.setMessage("不会影响现有账号和数据");
        // Sets the flag read by the progress callback, disconnects the live request to break a
        // blocked read, then closes the dialog.
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消下载", (dialog, which) -> {
            downloadCancelled = true;
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
            dismissProgress();
        });
        progress.show();

        worker.execute(() -> {
            File tmp = null;
            try {
                File dir = directory();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new Exception("无法创建下载目录");
                File target = apk(release);
                boolean verified = false;
                // A cached APK from an earlier run is reused if it still passes full validation;
                // any failure falls through to a fresh download.
                if (target.isFile()) {
                    try { validate(target, release); verified = true; }
                    catch (Exception ignored) { }
                }
                if (!verified) {
                    // A unique temp file in the same directory keeps partial data off the target
                    // name and keeps renameTo within one filesystem.
                    tmp = File.createTempFile("pending-" + release.versionCode + "-", ".apk", dir);
                    URI next = release.url;
                    boolean downloaded = false;
                    // Follows at most three redirects, each checked again by the update policy.
                    for (int redirects = 0; redirects <= 3; redirects++) {
                        HttpURLConnection current = null;
                        try {
                            current = open(next);
                            int code = current.getResponseCode();
                            if (code != HttpURLConnection.HTTP_OK) {
                                // redirects < 3 means three redirects are followed and a fourth
                                // redirect response fails: 302s at counts 0, 1 and 2 continue, one
                                // at count 3 throws.
                                if (redirects < 3 && (code == HttpURLConnection.HTTP_MOVED_PERM
                                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                                        || code == HttpURLConnection.HTTP_SEE_OTHER
                                        || code == 307 || code == 308)) {
                                    String location = current.getHeaderField("Location");
                                    if (location == null) throw new Exception("下载重定向无效");
                                    // A relative Location resolves against the current URL, and
                                    // the result is checked again against the manifest endpoint.
                                    next = AppUpdatePolicy.apkUrl(endpoint(),
                                            next.resolve(location).toString());
                                    current.disconnect();
                                    continue;
                                }
                                throw new Exception("安装包下载失败，请稍后重试");
                            }
                            long declared = current.getContentLengthLong();
                            // A declared length of -1 (unknown) is allowed here; the copy is still
                            // given release.size and the expected SHA-256.
                            if (declared != -1 && declared != release.size)
                                throw new Exception("安装包大小与更新信息不符");
                            try (InputStream in = current.getInputStream();
                                 FileOutputStream out = new FileOutputStream(tmp)) {
                                // One-element array so the lambda can remember the last percent
                                // and post a UI update only when it changes.
                                int[] lastPercent = new int[] { -1 };
                                AppUpdatePolicy.copyVerified(in, out, release.size, release.sha256, (done, total) -> {
                                    // Throwing from the progress callback aborts the copy when the
                                    // user cancels or close() runs.
                                    if (closed || downloadCancelled) throw new InterruptedException();
                                    // Example: 5,000,000 of 20,000,000 bytes gives 25.
                                    int percent = (int) (done * 100 / total);
                                    if (percent != lastPercent[0]) {
                                        lastPercent[0] = percent;
                                        ui(() -> {
                                            if (progress != null) progress.setProgress(percent);
                                        });
                                    }
                                });
                                // Flushes the file to disk before it is validated and renamed.
                                out.getFD().sync();
                            }
                            downloaded = true;
                            break;
                        } finally {
                            if (current != null) current.disconnect();
                            connection = null;
                        }
                    }
                    if (!downloaded) throw new Exception("安装包下载失败");
                    // The temp file must pass full validation before it replaces the cached
                    // target, which is deleted first because renameTo may not overwrite.
                    validate(tmp, release);
                    if (target.exists() && !target.delete())
                        throw new Exception("旧更新缓存暂时无法替换");
                    if (!tmp.renameTo(target)) throw new Exception("安装包保存失败");
                }
                // A cancel arriving after the rename keeps the verified file but shows no install
                // prompt.
                if (closed || downloadCancelled) return;
                // Saved so onResume() can rebuild the release after the install-permission detour.
                preferences.edit().putString("pending-release", release.json.toString()).apply();
                ui(() -> {
                    dismissProgress();
                    confirmInstall(release);
                });
            } catch (Exception e) {
                ui(() -> {
                    dismissProgress();
                    Toast.makeText(activity,
                            downloadCancelled ? "已取消下载，账号和数据未改变"
                                    : "下载或校验失败，请检查网络并重试；原账号和数据未改变",
                            Toast.LENGTH_LONG).show();
                });
                // The temp file is deleted only when it sits in the update directory.
                if (tmp != null && tmp.getParentFile().equals(directory())) tmp.delete();
            } catch (Error e) {
                // Errors also remove the temp file, then propagate.
                if (tmp != null && tmp.getParentFile().equals(directory())) tmp.delete();
                throw e;
            } finally {
                busy.set(false);
            }
        });
    }

    /**
     * Reads the whole file through copyVerified into a sink to check size and SHA-256, then
     * requires the same package, the release's exact versionName and versionCode, a code above the
     * installed one, a minSdk the device meets, and identical signer digests.
     */
    private void validate(File file, Release release) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            AppUpdatePolicy.copyVerified(in, new OutputStreamDiscard(), release.size, release.sha256, null);
        }
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo current = installed();
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || !release.versionName.equals(archive.versionName)
                || code(archive) != release.versionCode
                || code(archive) <= code(current)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || !Arrays.equals(signatures(current), signatures(archive)))
            throw new Exception("安装包版本、包名或签名不匹配，不能覆盖当前 App");
    }

    /**
     * Returns sorted SHA-256 hex digests of the signer certificates, so signer order does not
     * affect the comparison; a missing or empty list throws and fails validation.
     */
    private static String[] signatures(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = info.signingInfo == null
                    ? null : info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length == 0) throw new Exception("签名不可用");
        String[] values = new String[signatures.length];
        for (int i = 0; i < signatures.length; i++) {
            values[i] = AppUpdatePolicy.hex(MessageDigest.getInstance("SHA-256")
                    .digest(signatures[i].toByteArray()));
        }
        Arrays.sort(values);
        return values;
    }

    private void confirmInstall(Release release) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle("新版 App 已准备好")
                .setMessage("是否打开系统安装界面，覆盖升级到 " + release.versionName + "？\n\n"
                        + "账号、登录信息和本地数据会保留，无需卸载。")
                .setNegativeButton("稍后安装", null)
                .setPositiveButton("确认安装", (ignored, which) -> install(release))
                .create();
        dialog.setOnDismissListener(ignored -> dialog = null);
        dialog.show();
    }

    private void install(Release release) {
        // The worker validates the cached file again, since it may have changed after download,
        // then launches from the UI thread.
        if (!alive() || !busy.compareAndSet(false, true)) return;
        worker.execute(() -> {
            try {
                File file = apk(release);
                validate(file, release);
                ui(() -> {
                    try {
                        // From API 26 the app needs the user's permission to request installs;
                        // without it the user is sent to the per-app setting and
                        // permission-pending marks the detour for onResume().
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && !activity.getPackageManager().canRequestPackageInstalls()) {
                            dialog = new AlertDialog.Builder(activity)
                                    .setTitle("允许安装新版 App")
                                    .setMessage("请在系统设置中允许本 App 安装更新，返回后再次确认安装。账号和数据不会被清除。")
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("前往设置", (ignored, which) -> {
                                        preferences.edit().putBoolean("permission-pending", true).apply();
                                        try {
                                            activity.startActivity(new Intent(
                                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                    Uri.parse("package:" + activity.getPackageName())));
                                        } catch (Exception e) {
                                            // The flag is reset if the settings screen cannot be
                                            // opened, so onResume() does not act on a detour that
                                            // never happened.
                                            preferences.edit().putBoolean("permission-pending", false).apply();
                                            toast("无法打开安装权限设置，请在系统设置中手动允许");
                                        }
                                    })
                                    .create();
                            dialog.setOnDismissListener(ignored -> dialog = null);
                            dialog.show();
                            return;
                        }
                        // The APK is exposed through a content URI under the authority package
                        // name plus ".updates", with read permission granted by both the flag and
                        // the ClipData.
                        Uri uri = Uri.parse("content://" + activity.getPackageName()
                                + ".updates/" + file.getName());
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("App update", uri));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        toast("无法打开系统安装界面，请稍后重试");
                    }
                });
            } catch (Exception e) {
                toast("安装包已失效或校验失败，请重新下载");
            } finally {
                busy.set(false);
            }
        });
    }

    public void onResume() {
        // Acts only after a settings detour; the flag is cleared first so each detour is handled
        // once.
        if (!preferences.getBoolean("permission-pending", false)) return;
        preferences.edit().putBoolean("permission-pending", false).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            toast("未允许安装更新，下载包已保留，可稍后重试");
            return;
        }
        try {
            // Rebuilds the release from the saved JSON and offers install only if it is still
            // newer than the installed version; a missing or invalid entry fails parsing and asks
            // the user to check again.
            Release release = new Release(new JSONObject(preferences.getString("pending-release", "")),
                    endpoint(), activity.getPackageName());
            if (release.versionCode > code(installed()))
                ui(() -> confirmInstall(release));
        } catch (Exception e) {
            toast("请重新检查更新");
        }
    }

    private void dismissProgress() {
        if (progress != null) { progress.dismiss(); progress = null; }
    }

    /**
     * Marks closed first so running callbacks stop, then disconnects the live request, interrupts
     * the worker and dismisses any dialogs.
     */
    public void close() {
        closed = true;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        worker.shutdownNow();
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        dismissProgress();
    }

    /**
     * A parsed manifest entry; the constructor throws on missing fields, on AppUpdatePolicy
     * rejecting the package, version, size, hash or minSdk, on a rejected apkUrl, or on notes over
     * 4000 characters.
     */
    private static final class Release {
        final JSONObject json;
        final long versionCode; final String versionName, sha256, notes;
        final long size; final int minSdk; final URI url;
        Release(JSONObject json, URI manifest, String packageName) throws Exception {
            this.json = json;
            versionCode = json.getLong("versionCode");
            versionName = json.getString("versionName");
            size = json.getLong("size");
            sha256 = json.getString("sha256");
            minSdk = json.getInt("minSdk");
            AppUpdatePolicy.release(json.getString("packageName"), packageName,
                    versionCode, versionName, size, sha256, minSdk);
            url = AppUpdatePolicy.apkUrl(manifest, json.getString("apkUrl"));
            notes = json.optString("notes", "稳定性改进与功能更新");
            if (notes.length() > 4000) throw new IllegalArgumentException("更新说明过长");
        }
    }

    /**
     * Drops every byte; validate() uses it to run the size and hash check without writing a copy.
     */
    private static final class OutputStreamDiscard extends OutputStream {
        @Override public void write(int value) { }
        @Override public void write(byte[] data, int offset, int length) { }
    }
}
