/*
 * Maps a device brand or manufacturer string to one of five motion-photo layouts. The brand is
 * tried first, and the manufacturer is used only when the brand is unrecognised.
 */
package com.dalvifen.livephoto;

import java.util.Locale;

enum AndroidMotionFormat {
    GENERIC, OPLUS, HUAWEI, VIVO, SAMSUNG;

    static AndroidMotionFormat select(String brand, String manufacturer) {
        AndroidMotionFormat byBrand = fromBrand(brand);
        return byBrand != GENERIC ? byBrand : fromBrand(manufacturer);
    }

    private static AndroidMotionFormat fromBrand(String value) {
        // Null becomes empty and so maps to GENERIC. Case and surrounding spaces are ignored.
        String name = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (name) {
            case "samsung" -> SAMSUNG;
            case "huawei", "honor" -> HUAWEI;
            case "vivo", "iqoo" -> VIVO;
            case "oppo", "oneplus", "one plus", "realme", "oplus" -> OPLUS;
            default -> GENERIC;
        };
    }
}
