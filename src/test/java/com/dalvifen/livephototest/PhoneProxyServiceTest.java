/*
 * Runs PhoneProxyService against a local Socks5TestServer and a local HttpServer that answers both
 * the exit-IP check and the pairing report endpoint. Two shadows supply what Robolectric lacks:
 * VpnHost makes socket protection succeed, and VpnInterface records the TUN settings and returns a
 * temp file as the interface. The connect test points ProxyNetworkPolicy.EXIT_URLS at the local
 * server, restores the originals in finally, and follows the status through connecting, failed,
 * connected and disconnected with waitForState. The probe test calls Socks5Probe.check directly
 * and reads its failure message.
 */
package com.dalvifen.livephototest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/** PhoneProxyService's connect, exit check, state reports and disconnect against a local SOCKS5 server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneProxyServiceTest.VpnHost.class, PhoneProxyServiceTest.VpnInterface.class})
public class PhoneProxyServiceTest {
    /** What the host gives a VPN app that Robolectric lacks: protecting a UDP socket always succeeds. */
    @Implements(VpnService.class)
    public static class VpnHost extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            // Returning true tells the caller the socket is excluded from the VPN.
            return true;
        }
    }

    /**
     * The host's TUN interface: its libcore parses the numeric addresses, which the JVM's InetAddress
     * cannot, and establish hands over a readable and writable descriptor.
     */
    @Implements(VpnService.Builder.class)
    public static class VpnInterface {
        /**
         * Static and shared by every instance, so it gathers each builder call in the order made;
         * the connect test compares it as a whole.
         */
        static final List<String> settings = new CopyOnWriteArrayList<>();
        /**
         * The builder under the shadow, returned so that chained calls keep working.
         */
        @RealObject VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) {
            settings.add("address " + address + "/" + prefix);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            settings.add("route " + address + "/" + prefix);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            settings.add("dns " + address);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // A temporary file opened read-write gives the service a real descriptor it can read
            // and write; the file is deleted when the JVM exits.
            File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    // Accepts every TCP and UDP socket, for probes run outside a VPN service.
    private static final Socks5Probe.Protector OPEN = new Socks5Probe.Protector() {
        @Override public boolean tcp(Socket socket) { return true; }
        @Override public boolean udp(DatagramSocket socket) { return true; }
    };

    // Polls every 50 ms for about the given number of seconds. A state counts only once
    // regionState is no longer loading, and a timeout fails with the latest status.
    private static JSONObject waitForState(String state, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            JSONObject status = PhoneProxyService.status();
            // A connected state is complete once its region is no longer loading.
            if (state.equals(status.optString("state")) && !"loading".equals(status.optString("regionState"))) return status;
            Thread.sleep(50);
        }
        throw new AssertionError("still " + PhoneProxyService.status());
    }

    @Test
    public void connectProbesStartsCoreChecksExitAndDisconnects() throws Exception {
        AtomicInteger exitChecks = new AtomicInteger();
        // The first pass over the exit URLs fails as it does offline; the retry 20 s later is answered.
        HttpServer exit = App.server("/ip", exchange -> App.reply(exchange, exitChecks.incrementAndGet() <= ProxyNetworkPolicy.EXIT_URLS.length ? 503 : 200,
                "{\"ip\":\"203.0.113.7\",\"country\":\"新加坡\",\"city\":\"新加坡\"}".getBytes(StandardCharsets.UTF_8)));
        // EXIT_URLS is a shared static array, so its contents are copied now and written back in
        // finally; every entry now points at the local /ip handler.
        String[] saved = ProxyNetworkPolicy.EXIT_URLS.clone();
        Arrays.fill(ProxyNetworkPolicy.EXIT_URLS, App.base(exit) + "/ip");
        // The same local server stands for the cloud that a paired profile reports its state to.
        List<String> reports = new CopyOnWriteArrayList<>();
        String pairId = java.util.UUID.randomUUID().toString();
        // The report path holds the pair id saved in the profile below, so only this run's reports
        // are captured.
        exit.createContext("/api/v1/proxy-pairings/" + pairId + "/report", exchange -> {
            reports.add(new String(App.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            App.reply(exchange, 200, new byte[0]);
        });
        // The SOCKS server demands user and secret, which the saved profile matches.
        try (Socks5TestServer socks = new Socks5TestServer("user", "secret")) {
            // The service reads its profile from ProxyVault, so the profile is saved before the
            // service starts.
            new ProxyVault(RuntimeEnvironment.getApplication()).save(new JSONObject().put("host", "127.0.0.1")
                    .put("port", socks.port()).put("username", "user").put("password", "secret").put("name", "测试")
                    .put("base", App.base(exit)).put("pairId", pairId).put("reportToken", "rt"));
            ServiceController<PhoneProxyService> controller = Robolectric.buildService(PhoneProxyService.class,
                    new Intent(PhoneProxyService.CONNECT)).create().startCommand(0, 1);
            assertEquals("connecting", PhoneProxyService.status().getString("state"));
            assertTrue(PhoneProxyService.active());

            // While every exit URL still answers 503, the service lands in failed with the retry
            // message.
            assertEquals("出口检测失败，代理未切换为直连，正在重试", waitForState("failed", 15).getString("message"));
            // Before the tunnel comes up, the probe has made a TCP CONNECT, a UDP associate and a
            // DNS query through the proxy, in that order.
            assertEquals("CONNECT example.com:80", socks.seen.get(0));
            assertTrue(socks.seen.get(1).startsWith("UDP 0.0.0.0:"));
            assertEquals("DNS " + ProxyNetworkPolicy.DNS_SERVERS[0] + ":53 example.com", socks.seen.get(2));
            // The TUN gets one /32 address, a default route and the first configured DNS server,
            // exactly these and in this order.
            assertEquals(Arrays.asList("address 198.18.0.1/32", "route 0.0.0.0/0", "dns " + ProxyNetworkPolicy.DNS_SERVERS[0]),
                    VpnInterface.settings);

            // The retry comes about 20 s later and is answered with 200, so connected, with the
            // exit IP and region, follows within 30 s.
            JSONObject connected = waitForState("connected", 30);
            assertEquals("203.0.113.7", connected.getString("exitIp"));
            assertEquals("新加坡", connected.getString("exitRegion"));

            // A DISCONNECT intent with a new start id; the service is expected to stop itself
            // within about 10 s.
            controller.withIntent(new Intent(PhoneProxyService.DISCONNECT)).startCommand(0, 2);
            for (int i = 0; i < 200 && !shadowOf(controller.get()).isStoppedBySelf(); i++) Thread.sleep(50);
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
            // Reports arrive asynchronously, so this waits up to about 5 s for all three.
            for (int i = 0; i < 100 && reports.size() < 3; i++) Thread.sleep(50);
            // Each report carries the token and the state, with exitIp only for connected, in the
            // order the states were reached.
            assertEquals(Arrays.asList("{\"token\":\"rt\",\"state\":\"failed\"}",
                    "{\"token\":\"rt\",\"state\":\"connected\",\"exitIp\":\"203.0.113.7\"}",
                    "{\"token\":\"rt\",\"state\":\"disconnected\"}"), reports);
            assertEquals("disconnected", PhoneProxyService.status().getString("state"));
        } finally {
            // Copies the original URLs back into the same array so later tests see the real list.
            System.arraycopy(saved, 0, ProxyNetworkPolicy.EXIT_URLS, 0, saved.length);
            exit.stop(0);
        }
    }

    // Returns the message of whatever check throws. If the probe passes, the test fails; the null
    // return only satisfies the compiler.
    private static String probeFailure(Socks5TestServer socks, String user, String password) {
        try {
            Socks5Probe.check(InetAddress.getLoopbackAddress(), socks.port(), user, password, OPEN);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("probe passed");
        return null;
    }

    @Test
    public void probeFailsOnRefusedAuthRelayPortZeroAndWrongDnsId() throws Exception {
        try (Socks5TestServer socks = new Socks5TestServer("user", "secret")) {
            // Empty credentials against a server that requires authentication fail at method
            // negotiation.
            assertEquals("SOCKS5 认证方式不匹配", probeFailure(socks, "", ""));
            // A wrong password fails with an empty message.
            assertEquals("", probeFailure(socks, "user", "wrong"));
            // With correct credentials, the probe reports the first configured DNS server as the
            // working one.
            assertEquals(ProxyNetworkPolicy.DNS_SERVERS[0],
                    Socks5Probe.check(InetAddress.getLoopbackAddress(), socks.port(), "user", "secret", OPEN).dnsServer);
        }
        try (Socks5TestServer socks = new Socks5TestServer(null, null)) {
            // With relayPortZero set, the probe fails with nothing after the colon in its message
            // and sends no DNS query.
            socks.relayPortZero = true;
            assertEquals("代理 UDP/DNS 不可用，未建立手机代理：", probeFailure(socks, "", ""));
            assertTrue(socks.seen.stream().noneMatch(seen -> seen.startsWith("DNS")));
            socks.relayPortZero = false;
            // With wrongDnsId set, the failure message is the same, and exactly one DNS query is
            // seen per configured server.
            socks.wrongDnsId = true;
            assertEquals("代理 UDP/DNS 不可用，未建立手机代理：", probeFailure(socks, "", ""));
            assertEquals(ProxyNetworkPolicy.DNS_SERVERS.length, socks.seen.stream().filter(seen -> seen.startsWith("DNS")).count());
        }
    }
}
