/*
 * Checks ProxyNetworkPolicy's parsing of exit lookup answers, region formatting, and the choice of
 * relay address behind the proxy.
 */
package com.dalvifen.livephototest;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class ProxyNetworkPolicyTest {
    @Test
    public void readsExitAnswersAndRelay() throws Exception {
        String geo = "{\"ip\":\"203.0.113.7\",\"country\":\"Singapore\",\"region\":\"Singapore\",\"city\":\"Singapore\"}";
        assertEquals("203.0.113.7", ProxyNetworkPolicy.exitIp(geo));
        assertEquals("Singapore", ProxyNetworkPolicy.exitRegion(geo, "203.0.113.7"));
        assertEquals("", ProxyNetworkPolicy.exitRegion(geo, "203.0.113.8"));
        // A plain-text answer is trimmed to the bare IP, while an HTML page yields an empty
        // string.
        assertEquals("198.51.100.2", ProxyNetworkPolicy.exitIp(" 198.51.100.2\n"));
        assertEquals("", ProxyNetworkPolicy.exitIp("<html>blocked</html>"));
        // The empty middle part is skipped and the remaining parts are joined with " · ".
        assertEquals("日本 · 东京", ProxyNetworkPolicy.formatRegion("日本", "", "东京"));
        InetAddress proxy = InetAddress.getByName("203.0.113.9");
        // A private-range relay address is replaced by the proxy's address with the same port,
        // while a public address is kept as given.
        assertEquals(new InetSocketAddress(proxy, 7000),
                ProxyNetworkPolicy.relay(new InetSocketAddress(InetAddress.getByName("10.0.0.5"), 7000), proxy));
        InetSocketAddress direct = new InetSocketAddress(InetAddress.getByName("203.0.113.10"), 7001);
        assertEquals(direct, ProxyNetworkPolicy.relay(direct, proxy));
    }
}
