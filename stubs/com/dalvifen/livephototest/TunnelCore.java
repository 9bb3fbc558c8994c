/*
 * STAND-IN for the native TUN-to-SOCKS5 tunnel core (a JNI library that no registry here serves).
 * It forwards no packets: it checks the config and descriptor it is given, reports ready, and
 * blocks until quit(), so PhoneProxyService runs its whole connect, monitor and stop cycle.
 */
package com.dalvifen.livephototest;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

final class TunnelCore {
    private static volatile CountDownLatch running;

    private TunnelCore() {
    }

    static void load() {
    }

    static void start(byte[] config, int fd, Runnable ready) {
        try {
            JSONObject parsed = new JSONObject(new String(config, StandardCharsets.UTF_8));
            if (fd < 0 || parsed.getJSONObject("socks5").getInt("port") <= 0) throw new IllegalArgumentException();
        } catch (Exception e) {
            throw new IllegalArgumentException("tunnel config invalid", e);
        }
        CountDownLatch latch = new CountDownLatch(1);
        running = latch;
        ready.run();
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void quit() {
        CountDownLatch latch = running;
        if (latch != null) latch.countDown();
    }
}
