/*
 * Static checks for an in-app update, run before and during the download. Each step has its own
 * validator: the manifest address, the package address, the release metadata, the streamed bytes
 * and the local file name, and each throws IllegalArgumentException on any mismatch. apkUrl takes
 * a URI that manifestUrl has already accepted, so the package must come from the same host and
 * effective port. copyVerified counts and hashes the bytes as it copies them, and returns the
 * lower-case hex digest from hex only when both size and SHA-256 match.
 */
package com.dalvifen.livephototest;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

public final class AppUpdatePolicy {
    /**
     * Upper bound of 200 MiB (209,715,200 bytes). release and copyVerified both use it, for the
     * declared size and for the streamed size.
     */
    public static final long MAX_APK_BYTES = 200L * 1024 * 1024;

    private AppUpdatePolicy() {
    }

    public static URI manifestUrl(String raw) throws Exception {
        URI uri = new URI(raw);
        // getPort is -1 when the address gives no port, so that case passes; only an explicit 0 or
        // a port above 65535 is refused. The path must equal the fixed manifest path exactly, with
        // no query or fragment.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() == 0 || uri.getPort() > 65535
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || !"/downloads/mobile/latest.json".equals(uri.getRawPath())) {
            throw new IllegalArgumentException("更新服务地址无效");
        }
        return uri;
    }

    public static URI apkUrl(URI manifestUrl, String raw) throws Exception {
        URI uri = new URI(raw);
        String path = uri.getRawPath();
        if (!"https".equals(uri.getScheme()) || !manifestUrl.getHost().equalsIgnoreCase(uri.getHost())
                || port(manifestUrl) != port(uri) || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || path == null
                || !path.matches("/downloads/mobile/[A-Za-z0-9][A-Za-z0-9._-]*\\.apk")) {
            throw new IllegalArgumentException("安装包必须来自当前更新服务的 HTTPS 下载目录");
        }
        return uri;
    }

    private static int port(URI uri) {
        // Maps the -1 that URI returns for an absent port to the HTTPS default of 443.
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    public static void release(String packageName, String payloadPackage, long versionCode, String versionName,
            long size, String sha256, int minSdk) {
        // versionCode arrives as a long but must fit a positive int. minSdk is limited to 24..100,
        // and the hash must be exactly 64 hex digits in either case. payloadPackage is
        // dereferenced first, so a null there throws NullPointerException.
        if (!payloadPackage.equals(packageName) || versionCode <= 0 || versionCode > Integer.MAX_VALUE
                || versionName == null || versionName.isEmpty() || versionName.length() > 80
                || size <= 0 || size > MAX_APK_BYTES || sha256 == null
                || !sha256.matches("[a-fA-F0-9]{64}") || minSdk < 24 || minSdk > 100) {
            throw new IllegalArgumentException("更新信息不完整或与当前 App 不匹配");
        }
    }

    public static String copyVerified(InputStream input, OutputStream output, long expectedSize,
            String expectedSha256, Progress progress) throws Exception {
        if (expectedSize <= 0 || expectedSize > MAX_APK_BYTES || expectedSha256 == null
                || !expectedSha256.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("安装包校验信息无效");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32768];
        long written = 0;
        int read;
        // An interrupt of the current thread stops the copy between reads.
        while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("下载已取消");
            }
            written += read;
            // The running total is checked before each write, so output never receives more than
            // expectedSize bytes.
            if (written > expectedSize || written > MAX_APK_BYTES) {
                throw new IllegalArgumentException("安装包大小与更新信息不符");
            }
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            if (progress != null) {
                // Progress sees the cumulative count after each chunk, e.g. (32768, 100000) after
                // one full buffer of a 100000-byte package.
                progress.accept(written, expectedSize);
            }
        }
        // A stream that ends early fails here, even though every chunk passed the upper-bound
        // check.
        if (written != expectedSize) {
            throw new IllegalArgumentException("安装包下载不完整，请重试");
        }
        String actual = hex(digest.digest());
        // The case of the expected hash does not matter; the value returned is the lower-case form
        // from hex.
        if (!actual.equalsIgnoreCase(expectedSha256)) {
            throw new IllegalArgumentException("安装包校验失败，请重新下载");
        }
        return actual;
    }

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            // Masking with 0xff maps a negative byte into 0..255, so -1 prints as ff. Locale.US
            // keeps the digits ASCII.
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    public static File apkFile(File directory, String fileName) throws Exception {
        // Only update- followed by 1 to 10 digits with no leading zero, then .apk, e.g.
        // update-42.apk.
        if (fileName == null || !fileName.matches("update-[1-9][0-9]{0,9}\\.apk")) {
            throw new IllegalArgumentException("安装包路径无效");
        }
        File file = new File(directory, fileName).getCanonicalFile();
        // Canonical paths are compared, so the resolved file must sit directly inside directory.
        if (!file.getParentFile().equals(directory.getCanonicalFile())) {
            throw new IllegalArgumentException("安装包路径无效");
        }
        return file;
    }

    public interface Progress {
        /**
         * Called after each chunk; throwing here aborts the copy.
         */
        void accept(long written, long total) throws Exception;
    }
}
