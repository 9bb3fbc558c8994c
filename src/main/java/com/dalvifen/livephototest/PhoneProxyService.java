/*
 * Runs a VPN service that sends all device IPv4 traffic through a user-configured SOCKS5 proxy by
 * way of a native tunnel core, and publishes its connection state as a static JSON snapshot. A
 * start command queues connect on a single worker thread. That method resolves and probes the
 * proxy, establishes the TUN interface, starts the core on its own thread, waits for onCoreReady,
 * then checks the exit IP about every 20 seconds. Each state change goes through update, which
 * rewrites the snapshot and the foreground notification, while region lookups and pairing reports
 * run on their own single-thread executors. The volatile stopping flag is set by stopRequested,
 * onRevoke or onDestroy and is checked between steps so any phase can abort, after which release
 * tears down the core and the TUN.
 */
package com.dalvifen.livephototest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PhoneProxyService extends VpnService {
    /**
     * Intent actions; onStartCommand tests only for DISCONNECT, so any other action, or a null
     * intent, is treated as a connect request.
     */
    static final String CONNECT = "com.moya.proxy.CONNECT";
    static final String DISCONNECT = "com.moya.proxy.DISCONNECT";

    private static final String CHANNEL = "matrix-phone-proxy";
    /**
     * Replaced as a whole string on every write rather than edited in place, so status() readers
     * always parse a complete snapshot.
     */
    private static volatile String snapshot = "{\"state\":\"disconnected\"}";
    /**
     * Set in onCreate and cleared in onDestroy; publishRegion compares against it so a service
     * that is no longer current does not touch the snapshot.
     */
    private static volatile PhoneProxyService instance;

    /**
     * Being single-threaded, worker runs connect and any release queued by stopRequested strictly
     * in order, so release waits until connect has returned.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService reports = Executors.newSingleThreadExecutor();
    private final ExecutorService geolocation = Executors.newSingleThreadExecutor();
    /**
     * Allows only one geolocation lookup in flight; set in resolveRegion and cleared when the
     * lookup task finishes.
     */
    private final AtomicBoolean regionBusy = new AtomicBoolean();
    /**
     * Guards the snapshot rewrite in update together with the region cache fields, so a region
     * result cannot interleave with a state change.
     */
    private final static Object STATUS_LOCK = new Object();
    private volatile ParcelFileDescriptor tun;
    private volatile Thread core;
    /**
     * In-flight HTTP connections, kept so stopRequested and onDestroy can disconnect them and
     * unblock a pending read.
     */
    private volatile HttpURLConnection diagnostic;
    private volatile HttpURLConnection regionDiagnostic;
    /**
     * Set by the native core through onCoreReady; connect polls it to learn that startup
     * succeeded.
     */
    private volatile boolean coreReady;
    private volatile boolean stopping;
    /**
     * Once the report endpoint answers 403 or 410, this stays true and no further reports are
     * sent.
     */
    private volatile boolean reportExpired;
    private JSONObject profile;
    private volatile String lastReport = "";
    private volatile long lastReportAt;
    /**
     * Region cache: regionText is valid for regionIp until regionRetryAt; detectedRegion holds the
     * region from the last exit-check response, empty when it gave none.
     */
    private String regionIp = "";
    private String regionText = "";
    private long regionRetryAt;
    private String detectedRegion = "";

    static boolean active() { return instance != null; }
    /**
     * Returns a freshly parsed copy that callers may modify; an unparsable snapshot yields an
     * empty object.
     */
    static JSONObject status() { try { return new JSONObject(snapshot); } catch (Exception ignored) { return new JSONObject(); } }

    @Override public void onCreate() { super.onCreate(); instance = this; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT.equals(intent.getAction())) { stopRequested(); return START_NOT_STICKY; }
        // Starts only when no core thread exists and the snapshot says disconnected, so a repeated
        // start while connecting, connected or failed is ignored.
        if (core == null && "disconnected".equals(status().optString("state"))) {
            // stopping is cleared before the task is queued so a stop from an earlier session does
            // not abort this attempt.
            stopping = false; update("connecting", "正在检查代理连接", "");
            worker.execute(this::connect);
        }
        return START_NOT_STICKY;
    }

    private void connect() {
        try {
            ProxyTunnel.ensureAvailable();
            profile = new ProxyVault(this).read();
            if (profile == null) throw new IOException("请先添加代理配置");
            ProxyManager.validate(profile);
            InetAddress[] addresses = InetAddress.getAllByName(profile.getString("host"));
            if (addresses.length == 0) throw new IOException("无法解析代理服务器地址");
            InetAddress proxy = addresses[0];
            // Prefers the first IPv4 address, matching the IPv4-only tunnel address and route, and
            // falls back to the first result otherwise.
            for (InetAddress address : addresses) if (address instanceof Inet4Address) { proxy = address; break; }
            // The probe's sockets are protected so they bypass this VPN; its result supplies the
            // DNS server and the UDP relay address used below.
            Socks5Probe.Result probe = Socks5Probe.check(proxy, profile.getInt("port"),
                    profile.optString("username"), profile.optString("password"), new Socks5Probe.Protector() {
                        @Override public boolean tcp(Socket socket) { return protect(socket); }
                        @Override public boolean udp(DatagramSocket socket) { return protect(socket); }
                    });
            // Stop is rechecked after each slow step; the finally block then releases whatever was
            // created.
            if (stopping) return;
            ParcelFileDescriptor descriptor = new Builder().setSession("墨鸦矩阵 · " + profile.getString("name"))
                    .setMtu(1500).addAddress("198.18.0.1", 32).addRoute("0.0.0.0", 0)
                    .addDnsServer(probe.dnsServer).setConfigureIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .establish();
            // establish returns null when VPN permission is not or no longer granted.
            if (descriptor == null) throw new IOException("VPN 授权已失效，请重新连接");
            // Stored before the next stop check so that release can close it.
            tun = descriptor;
            if (stopping) return;
            JSONObject socksConfig = new JSONObject()
                    .put("address", proxy.getHostAddress()).put("port", profile.getInt("port"))
                    .put("udp", "udp").put("udp-address", probe.udpAddress)
                    .put("pipeline", false).put("tcp-fastopen", false);
            // Credentials are passed to the core only when a username is configured.
            if (!profile.optString("username").isEmpty()) {
                socksConfig.put("username", profile.getString("username")).put("password", profile.getString("password"));
            }
            byte[] config = new JSONObject()
                    .put("tunnel", new JSONObject().put("mtu", 1500).put("ipv4", "198.18.0.1").put("icmp", "off"))
                    .put("socks5", socksConfig)
                    .put("misc", new JSONObject().put("log-level", "error").put("connect-timeout", 8000)
                            .put("max-session-count", 512))
                    .toString().getBytes(StandardCharsets.UTF_8);
            int fd = descriptor.getFd();
            // The core blocks on its own thread using the TUN descriptor; when it returns or
            // throws, the config bytes, which include any password, are zeroed and coreReady is
            // cleared so release does not call ProxyTunnel.stop again.
            core = new Thread(() -> {
                try { ProxyTunnel.run(config, fd, this); }
                catch (Throwable ignored) { Arrays.fill(config, (byte) 0); coreReady = false; return; }
                Arrays.fill(config, (byte) 0); coreReady = false;
            }, "matrix-socks-core");
            core.start();
            // Waits at most 100 × 50 ms = 5 s for onCoreReady, leaving early if the core thread
            // dies or a stop is requested.
            for (int i = 0; i < 100 && !coreReady && core.isAlive() && !stopping; i++) Thread.sleep(50);
            if (stopping) return;
            if (!coreReady || !core.isAlive()) {
                throw new IOException("代理核心启动失败");
            }
            while (!stopping) {
                if (!core.isAlive()) {
                    update("failed", "代理连接已中断，请断开后重新连接", "");
                    report("failed", "");
                    break;
                }
                try {
                    String exitIp = detectExit();
                    // Rechecked because detection can take up to 10 s per URL, so a dead core or a
                    // stop is not then published as connected.
                    if (!core.isAlive() || stopping) break;
                    update("connected", "代理已连接", exitIp);
                    report("connected", exitIp);
                    // Runs after update so publishRegion finds a connected snapshot with this exit
                    // IP to amend.
                    resolveRegion(exitIp, detectedRegion);
                } catch (Exception exitFailure) {
                    // A detection failure keeps the loop running and is retried on the next pass.
                    if (stopping) break;
                    update("failed", "出口检测失败，代理未切换为直连，正在重试", "");
                    report("failed", "");
                }
                // Sleeps 40 × 500 ms = 20 s in half-second slices so a stop is noticed quickly.
                for (int i = 0; i < 40 && !stopping; i++) Thread.sleep(500);
            }
        } catch (Throwable failure) {
            // Failures during a stop are not shown; a LinkageError means the native core could not
            // be loaded.
            if (!stopping) {
                update(
                        "failed",
                        failure instanceof LinkageError ? "代理组件无法加载，请安装完整新版 App" : safeMessage(failure),
                        ""
                );
                report("failed", "");
            }
        } finally {
            // release is synchronized and nulls its fields, so when stopRequested's queued release
            // runs afterwards it finds nothing left to close.
            if (stopping) release();
        }
    }

    /** Called by the tunnel core once it is ready. */
    public void onCoreReady() {
        // If a stop came before the core was ready, stopRequested skipped ProxyTunnel.stop because
        // coreReady was false, so the core is stopped here instead.
        coreReady = true;
        if (stopping) ProxyTunnel.stop();
    }

    private String detectExit() throws Exception {
        // Tries each exit URL in order and returns the first valid answer; an IOException moves on
        // to the next URL, while other exceptions propagate.
        for (String url : ProxyNetworkPolicy.EXIT_URLS) {
            if (stopping) throw new IOException("代理正在断开");
            try { return detectExitAt(url); } catch (IOException ignored) { }
        }
        throw new IOException("出口检测暂不可用");
    }

    private String detectExitAt(String endpoint) throws Exception {
        // This socket is not protected, so the request travels through the tunnel and the reported
        // address is the proxy's exit IP.
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection(Proxy.NO_PROXY);
        diagnostic = connection;
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        // With redirects off, a redirect yields a non-200 code and counts as a failure for this
        // URL.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Connection", "close");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("出口检测暂不可用");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[512]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the body at 2048 bytes; a larger answer is rejected as invalid.
                    if (body.size() + read > 2048) throw new IOException("出口检测响应无效");
                    body.write(buffer, 0, read);
                }
            }
            String exitIp = ProxyNetworkPolicy.exitIp(new String(body.toByteArray(), StandardCharsets.UTF_8));
            if (exitIp.isEmpty()) throw new IOException("出口检测响应无效");
            detectedRegion = ProxyNetworkPolicy.exitRegion(new String(body.toByteArray(), StandardCharsets.UTF_8), exitIp);
            return exitIp;
        } finally {
            // Clearing diagnostic here keeps stopRequested from disconnecting a connection that is
            // already finished.
            connection.disconnect(); diagnostic = null;
        }
    }

    /**
     * Three paths: a region given directly by the exit check is cached for 6 h and published; a
     * cached region for the same IP within its window is republished; otherwise a background
     * lookup starts. Example: a lookup that fails is retried after 5 minutes, and one that
     * succeeds is kept for 6 hours.
     */
    private void resolveRegion(String exitIp, String directRegion) {
        synchronized (STATUS_LOCK) {
            if (!directRegion.isEmpty()) {
                regionIp = exitIp; regionText = directRegion;
                regionRetryAt = System.currentTimeMillis() + 6 * 60 * 60_000L;
                publishRegion(exitIp, directRegion);
                return;
            }
            if (exitIp.equals(regionIp) && System.currentTimeMillis() < regionRetryAt) {
                publishRegion(exitIp, regionText); return;
            }
        }
        // Only one lookup runs at a time; a call that loses the compareAndSet returns, and the
        // next monitor pass 20 s later tries again.
        if (!regionBusy.compareAndSet(false, true) || stopping) return;
        geolocation.execute(() -> {
            String next = "";
            try { next = lookupRegion(exitIp); }
            catch (Exception ignored) { }
            finally {
                synchronized (STATUS_LOCK) {
                    regionIp = exitIp; regionText = next;
                    regionRetryAt = System.currentTimeMillis() + (next.isEmpty() ? 5 * 60_000L : 6 * 60 * 60_000L);
                    publishRegion(exitIp, next);
                }
                // Cleared after publishing so the next lookup cannot start before this result is
                // stored.
                regionBusy.set(false);
            }
        });
    }

    private void publishRegion(String exitIp, String region) {
        if (stopping || instance != this) return;
        try {
            JSONObject current = new JSONObject(snapshot);
            // Amends only a snapshot that is still connected with the same exit IP, so a late
            // result never labels a newer IP or a failed state.
            if ("connected".equals(current.optString("state")) && exitIp.equals(current.optString("exitIp"))) {
                current.put("exitRegion", region).put("regionState", region.isEmpty() ? "unavailable" : "ready");
                snapshot = current.toString();
            }
        } catch (Exception ignored) { }
    }

    private String lookupRegion(String exitIp) throws Exception {
        // Only valid IPv4 exit addresses are looked up; anything else yields an empty region.
        if (stopping || !ProxyNetworkPolicy.ipv4(exitIp)) return "";
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.ip.sb/geoip/" + exitIp)
                .openConnection(Proxy.NO_PROXY);
        regionDiagnostic = connection;
        connection.setConnectTimeout(4000); connection.setReadTimeout(4000);
        connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "MoyaMatrix/1.2.13");
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[512]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Bodies over 8 KiB are discarded as an empty region.
                    if (body.size() + read > 8 * 1024) return "";
                    body.write(buffer, 0, read);
                }
            }
            JSONObject result = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // Rejects an answer that describes a different IP than the one requested.
            if (!exitIp.equals(result.optString("ip"))) return "";
            return ProxyNetworkPolicy.formatRegion(
                    result.optString("country"), result.optString("region"), result.optString("city")
            );
        } finally {
            connection.disconnect(); regionDiagnostic = null;
        }
    }

    /**
     * Sends only when the profile carries a reportToken and the server has not expired it. The
     * same state and IP are suppressed within 15 s, so a connected result from the 20 s loop is
     * still re-sent each pass.
     */
    private void report(String state, String exitIp) {
        if (reportExpired || profile == null || !profile.has("reportToken")) return;
        String next = state + exitIp;
        if (next.equals(lastReport) && System.currentTimeMillis() - lastReportAt < 15_000) return;
        lastReport = next;
        lastReportAt = System.currentTimeMillis();
        reports.execute(() -> sendReport(state, exitIp));
    }

    private void sendReport(String state, String exitIp) {
        try {
            JSONObject body = new JSONObject().put("token", profile.getString("reportToken")).put("state", state);
            if (!exitIp.isEmpty()) body.put("exitIp", exitIp);
            CloudApiClient.Result result = CloudApiClient.request(
                    profile.getString("base") + "/api/v1/proxy-pairings/" + profile.getString("pairId") + "/report",
                    "POST",
                    Collections.singletonMap("Content-Type", "application/json"),
                    body.toString().getBytes(StandardCharsets.UTF_8),
                    5000,
                    5000
            );
            // 403 or 410 disables reporting for good; any other status of 400 or above clears
            // lastReport so an identical retry is not suppressed.
            if (result.statusCode == 403 || result.statusCode == 410) reportExpired = true;
            else if (result.statusCode >= 400) lastReport = "";
        } catch (Exception ignored) { }
    }

    /**
     * regionState is empty when not connected, ready or unavailable when the cache matches this IP
     * within its window, and loading otherwise until publishRegion fills it in.
     */
    private void update(String state, String message, String exitIp) {
        synchronized (STATUS_LOCK) {
        try {
            boolean connected = "connected".equals(state);
            boolean sameRegion = exitIp.equals(regionIp) && System.currentTimeMillis() < regionRetryAt;
            snapshot = new JSONObject().put("state", state).put("message", message).put("exitIp", exitIp)
                    .put("exitRegion", connected && sameRegion ? regionText : "")
                    .put("regionState", !connected ? "" : sameRegion ? regionText.isEmpty() ? "unavailable" : "ready" : "loading")
                    .put("checkedAt", System.currentTimeMillis()).toString();
        } catch (Exception ignored) { }
        }
        // Called outside the lock because posting the notification does not touch the shared
        // snapshot or cache.
        notification(message);
    }

    /**
     * Each call reposts the same foreground notification (id 1030) with the new message and a
     * disconnect action that sends DISCONNECT back to this service.
     */
    private void notification(String message) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "网络代理", NotificationManager.IMPORTANCE_LOW)
        );
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent disconnect = PendingIntent.getService(this, 1,
                new Intent(this, PhoneProxyService.class).setAction(DISCONNECT), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("墨鸦矩阵 · 网络代理").setContentText(message).setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "断开", disconnect).build()).build();
        // On API 34 and above, the foreground service type must be passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(1030, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(1030, notification);
    }

    /**
     * Guarded by stopping so it acts only once per session. It disconnects in-flight HTTP requests
     * so blocked reads fail quickly and stops the core if ready, then queues the final report and
     * release on worker.
     */
    private void stopRequested() {
        if (stopping) return;
        stopping = true; update("disconnecting", "正在断开代理", "");
        HttpURLConnection probe = diagnostic;
        if (probe != null) probe.disconnect();
        HttpURLConnection geo = regionDiagnostic;
        if (geo != null) geo.disconnect();
        if (coreReady) ProxyTunnel.stop();
        worker.execute(() -> { report("disconnected", ""); release(); stopSelf(); });
    }

    /**
     * Synchronized so calls from connect's finally block and from the queued stop task do not
     * overlap; it waits up to 5 s for the core thread to end.
     */
    private synchronized void release() {
        stopping = true;
        try { if (coreReady) ProxyTunnel.stop(); if (core != null) core.join(5000); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        try { if (tun != null) tun.close(); } catch (IOException ignored) { }
        tun = null; core = null; coreReady = false;
    }

    @Override public void onRevoke() { stopRequested(); }
    @Override public void onDestroy() {
        // Resets the snapshot and clears instance so active() and status() report disconnected at
        // once. shutdown still lets the queued release run, while geolocation is interrupted with
        // shutdownNow.
        stopping = true; if (coreReady) ProxyTunnel.stop();
        worker.execute(this::release); worker.shutdown(); reports.shutdown();
        HttpURLConnection geo = regionDiagnostic; if (geo != null) geo.disconnect(); geolocation.shutdownNow();
        snapshot = "{\"state\":\"disconnected\"}"; instance = null;
        stopForeground(true); super.onDestroy();
    }

    /**
     * Maps name-resolution and timeout failures to fixed messages; otherwise it uses the exception
     * message when present and under 180 characters, else a generic one.
     */
    private static String safeMessage(Throwable failure) {
        if (failure instanceof UnknownHostException) return "无法解析代理服务器地址";
        if (failure instanceof SocketTimeoutException) return "代理连接超时，请检查网络和节点";
        String text = failure.getMessage();
        return text != null && text.length() < 180 ? text : "代理连接失败，请检查配置";
    }
}
