/*
 * Network rules of the phone proxy: which resolvers the probe asks through the proxy, which
 * services report the exit IP, where the proxy's UDP relay really is, and how an exit answer is
 * read into an IPv4 address and a region label.
 */
package com.dalvifen.livephototest;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ProxyNetworkPolicy {
    static final String[] DNS_SERVERS = {"223.5.5.5", "119.29.29.29", "1.1.1.1", "8.8.8.8"};
    static final String[] EXIT_URLS = {"https://api.ip.sb/geoip", "https://api.ipify.org?format=json"};

    private ProxyNetworkPolicy() {
    }

    /** A relay address the phone cannot reach (loopback or a private one behind the proxy) means the proxy host itself. */
    static InetSocketAddress relay(InetSocketAddress reply, InetAddress proxy) {
        InetAddress address = reply.getAddress();
        boolean unreachable = address == null || address.isAnyLocalAddress()
                || (address.isLoopbackAddress() && !proxy.isLoopbackAddress())
                || (address.isSiteLocalAddress() && !proxy.isSiteLocalAddress());
        return unreachable ? new InetSocketAddress(proxy, reply.getPort()) : reply;
    }

    static String exitIp(String body) {
        String text = body == null ? "" : body.trim();
        if (text.startsWith("{")) {
            try { text = new JSONObject(text).optString("ip").trim(); } catch (Exception ignored) { return ""; }
        }
        return ipv4(text) ? text : "";
    }

    static String exitRegion(String body, String ip) {
        try {
            JSONObject answer = new JSONObject(body.trim());
            if (!ip.equals(answer.optString("ip"))) return "";
            return formatRegion(answer.optString("country"), answer.optString("region"), answer.optString("city"));
        } catch (Exception ignored) {
            return "";
        }
    }

    static boolean ipv4(String value) {
        return value != null && value.matches("((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])");
    }

    static String formatRegion(String country, String region, String city) {
        List<String> parts = new ArrayList<>();
        for (String part : new String[]{country, region, city}) {
            String text = part == null ? "" : part.trim();
            if (!text.isEmpty() && !parts.contains(text)) parts.add(text);
        }
        return String.join(" · ", parts);
    }
}
