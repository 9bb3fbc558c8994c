package com.dalvifen.livephototest;

import java.net.URI;

public final class FileChooserPolicy {
    private FileChooserPolicy() {
    }

    public static boolean allows(String url, int appPort) {
        if (appPort <= 0) {
            return false;
        }
        try {
            // A null url becomes an empty URI, whose missing scheme and host then fail the check.
            URI uri = new URI(url == null ? "" : url);
            String path = uri.getRawPath();
            return (path == null || path.isEmpty() || "/".equals(path) || "/index.html".equals(path))
                    && "http".equals(uri.getScheme())
                    && "127.0.0.1".equals(uri.getHost())
                    && uri.getPort() == appPort
                    && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }
}
