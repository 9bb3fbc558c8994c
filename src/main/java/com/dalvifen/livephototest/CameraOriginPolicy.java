package com.dalvifen.livephototest;

import java.net.URI;

public final class CameraOriginPolicy {
    private CameraOriginPolicy() {
    }

    public static boolean allows(String origin, int appPort, String[] resources) {
        if (appPort <= 0 || resources == null || resources.length != 1
                || !"android.webkit.resource.VIDEO_CAPTURE".equals(resources[0])) {
            return false;
        }
        try {
            URI uri = new URI(origin);
            String path = uri.getRawPath();
            return "http".equals(uri.getScheme()) && "127.0.0.1".equals(uri.getHost())
                    && uri.getPort() == appPort && uri.getRawUserInfo() == null
                    && (path == null || path.isEmpty() || "/".equals(path))
                    && uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (Exception ignored) {
            // An origin that is null or cannot be parsed is refused.
            return false;
        }
    }
}
