/*
 * Drives the app's update check from start to finish. serve starts a local HTTPS server with a
 * freshly generated certificate, publishes a JSON release description on it, and writes that URL
 * into the application's meta-data. Each test then builds an App, calls checkAppUpdate, and polls
 * with waitFor until the asynchronous result shows as a dialog or a toast. The server field links
 * serve to stop, which shuts the server down after every test. The provider test needs no server
 * and reads a staged installer through a content URI.
 */
package com.dalvifen.livephototest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** checkAppUpdate through MainActivity against a local HTTPS update service with a test-only certificate. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Set only by serve, so it stays null in tests that never call serve; stop checks for that.
     */
    private HttpsServer server;

    /** Serves latest.json for the given version over HTTPS on 127.0.0.1 and points the app's meta-data at it. */
    private void serve(long versionCode) throws Exception {
        // A new temporary directory on each call keeps the keystore apart from earlier runs.
        File store = Files.createTempDirectory("update-tls").resolve("test.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "local",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2").inheritIO().start();
        // A non-zero exit means there is no usable keystore, so the test stops here rather than
        // failing later inside TLS setup.
        assertEquals(0, keytool.waitFor());
        // The directory is registered before the file because deleteOnExit works in reverse order.
        // The file is removed first and the emptied directory after it.
        store.getParentFile().deleteOnExit();
        store.deleteOnExit();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        // The same keystore feeds both sides: its key serves the server, and as trust material it
        // lets the client accept that same self-signed certificate.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Replaces the JVM-wide default factory, so every HttpsURLConnection created afterwards
        // with default settings uses this context, including connections the app code opens.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 lets the system pick a free port and backlog 0 takes the system default; the
        // chosen port is read back just below.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String base = "https://127.0.0.1:" + server.getAddress().getPort() + "/downloads/mobile/";
        // versionCode is the only field the tests vary. The installed app reports versionCode 1,
        // so 2 counts as newer and 1 as equal. The sha256 value is 64 hex characters, the shape of
        // a SHA-256 digest.
        byte[] latest = new JSONObject().put("packageName", "com.dalvifen.livephototest").put("versionCode", versionCode)
                .put("versionName", "2.0.0").put("size", 1024).put("sha256", "ab".repeat(32)).put("minSdk", 24)
                .put("apkUrl", base + "app-2.0.0.apk").put("notes", "修复问题").toString().getBytes(StandardCharsets.UTF_8);
        // Every request to this path gets the same prebuilt body with status 200.
        server.createContext("/downloads/mobile/latest.json", exchange -> App.reply(exchange, 200, latest));
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString(AppUpdateManager.MANIFEST_META, base + "latest.json");
        // Swaps the meta-data in Robolectric's package manager so that the MANIFEST_META key
        // points at the local latest.json.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = meta;
    }

    @After
    public void stop() {
        // A delay of 0 closes the listener at once.
        if (server != null) server.stop(0);
    }

    /**
     * Polls up to 1500 times with a 10 ms sleep, roughly 15 seconds plus the App.idle calls. On
     * timeout it returns quietly, so the caller's own assertions report what went wrong.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            App.idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void newerReleaseOpensTheUpdateDialog() throws Exception {
        serve(2);
        App app = new App();
        // checkAppUpdate answers ok at once; the check itself and its UI follow asynchronously.
        assertTrue(app.call("checkAppUpdate", new JSONObject()).getBoolean("ok"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("发现 App 更新", shadowOf(dialog).getTitle().toString());
        // Only the start of the message is fixed: the version name, a blank line, then the notes
        // from latest.json.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("发现新版 2.0.0\n\n修复问题"));
    }

    @Test
    public void sameVersionToastsAlreadyLatest() throws Exception {
        serve(1);
        App app = new App();
        assertTrue(app.call("checkAppUpdate", new JSONObject()).getBoolean("ok"));
        // Waits until the progress toast shown when the check starts has been replaced by a later
        // toast.
        waitFor(() -> !"正在检查 App 更新…".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providerServesTheDownloadedApkOnlyForReading() throws Exception {
        App app = new App();
        // The provider serves files from the cache's app-updates folder, which this test creates
        // and fills directly.
        File apk = new File(app.activity.getCacheDir(), "app-updates/update-2.apk");
        assertTrue(apk.getParentFile().mkdirs());
        Files.write(apk.toPath(), "PK apk".getBytes(StandardCharsets.US_ASCII));
        org.robolectric.Robolectric.setupContentProvider(UpdateApkProvider.class, "com.dalvifen.livephototest.updates");
        // The URI path is just the file name inside that folder.
        Uri uri = Uri.parse("content://com.dalvifen.livephototest.updates/update-2.apk");
        try (ParcelFileDescriptor file = app.activity.getContentResolver().openFileDescriptor(uri, "r")) {
            // Reads through a duplicate descriptor, so the stream owns a descriptor separate from
            // the one try-with-resources closes.
            assertEquals("PK apk", new String(App.read(new ParcelFileDescriptor.AutoCloseInputStream(file.dup())),
                    StandardCharsets.US_ASCII));
        }
        try {
            // Any mode other than read must raise FileNotFoundException carrying the provider's
            // fixed message.
            app.activity.getContentResolver().openFileDescriptor(uri, "w");
            fail("write must be refused");
        } catch (FileNotFoundException expected) {
            assertEquals("只允许读取安装包", expected.getMessage());
        }
    }
}
