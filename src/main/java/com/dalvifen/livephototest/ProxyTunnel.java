/*
 * Java side of the native TUN-to-SOCKS5 core. TunnelCore is the library's binding; this app only
 * loads it, runs it on the service's TUN descriptor and stops it.
 */
package com.dalvifen.livephototest;

final class ProxyTunnel {
    private ProxyTunnel() {
    }

    /** Throws a LinkageError when the core library cannot be loaded. */
    static void ensureAvailable() {
        TunnelCore.load();
    }

    /** Blocks while the core runs; the core reports readiness through service.onCoreReady(). */
    static void run(byte[] config, int fd, PhoneProxyService service) {
        TunnelCore.start(config, fd, service::onCoreReady);
    }

    static void stop() {
        TunnelCore.quit();
    }
}
