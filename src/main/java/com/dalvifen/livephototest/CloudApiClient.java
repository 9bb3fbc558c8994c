/*
 * HTTP client for the cloud API. validateUrl limits every call to a set of allowed API paths, over
 * HTTPS or over plain HTTP on a loopback host. request sends one call with a fixed set of allowed
 * headers and returns the status and UTF-8 body without throwing on error statuses.
 * uploadMotionPhoto first fetches the matching publish plan through request, then streams the file
 * with its SHA-256 and size added as query parameters. Both paths cap the buffered response at 8
 * MiB and do not follow redirects.
 */
package com.dalvifen.livephototest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public final class CloudApiClient {
    /**
     * Largest response body kept in memory, 8 MiB; reading past it throws IllegalStateException.
     */
    private static final int MAX_RESPONSE = 8 * 1024 * 1024;
    /**
     * Largest request body that request accepts, 10 MiB.
     */
    private static final int MAX_BODY = 10 * 1024 * 1024;

    /**
     * Holds the raw status and the decoded body. Callers decide what counts as success, since 4xx
     * and 5xx bodies come back here too.
     */
    public static final class Result {
        public final int statusCode;
        public final String body;

        Result(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    public static URI validateUrl(String value) throws Exception {
        URI uri = new URI(value);
        boolean loopback = "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost());
        String path = uri.getRawPath();
        // Allowed paths are auth login, refresh and logout; mobile login, refresh and access; me;
        // cloud-notes with any further segments; proxy-pairings with a 36-character id, then claim
        // or report; and m/distribute with any further segments. Segments allow only letters,
        // digits, underscore and hyphen, so a segment like .. never matches.
        String mobileApi = "/(?:api/v1/(?:auth/(?:login|refresh|logout|mobile/(?:login|refresh|access))|me|cloud-notes(?:/[A-Za-z0-9_-]+)*|proxy-pairings/[a-f0-9-]{36}/(?:claim|report))|m/distribute(?:/[A-Za-z0-9_-]+)*)";
        if (uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                || !(("https".equals(uri.getScheme())) || (loopback && "http".equals(uri.getScheme())))
                || uri.getPort() == 0 || uri.getPort() > 65535
                || path == null || !path.matches(mobileApi)) {
            throw new IllegalArgumentException("云接口地址无效，请使用矩阵 HTTPS 服务器地址");
        }
        return uri;
    }

    public static Result request(String urlText, String method, Map<String, String> headers, byte[] body)
            throws Exception {
        // Defaults to 15 s to connect and 60 s per read.
        return request(urlText, method, headers, body, 15000, 60000);
    }

    static Result request(String urlText, String method, Map<String, String> headers, byte[] body,
            int connectTimeoutMillis, int readTimeoutMillis) throws Exception {
        URI uri = validateUrl(urlText);
        // The method must be one of these exact upper-case strings, so lower-case get is refused.
        if (!Arrays.asList("GET", "POST", "PATCH", "DELETE").contains(method)) {
            throw new IllegalArgumentException("不支持的请求方法");
        }
        // body must be an array, empty when there is no content, since its length is read. A GET
        // that carries content is refused.
        if (body.length > MAX_BODY || ("GET".equals(method) && body.length != 0)) {
            throw new IllegalArgumentException("云接口请求内容超出限制");
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx comes back as the Result instead of being sent
            // to a host that validateUrl has not seen.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String name = header.getKey().toLowerCase(Locale.US);
                String value = header.getValue();
                // Header names are matched against the allow list without regard to case, but the
                // caller's own spelling is sent. Values are limited to 16384 characters, and any
                // CR or LF is refused so a value stays on one header line.
                if (!Arrays.asList(
                        "content-type", "authorization", "x-device-id", "x-tenant-id",
                        "x-distribution-session").contains(name)
                        || value == null || value.length() > 16384 || value.contains("\r") || value.contains("\n")) {
                    throw new IllegalArgumentException("云接口请求头无效");
                }
                connection.setRequestProperty(header.getKey(), value);
            }
            // Output is enabled only when there is content, so a POST, PATCH or DELETE with an
            // empty body is sent without one.
            if (body.length > 0) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int statusCode = connection.getResponseCode();
            // Statuses of 400 and above read the error stream. It may be null, which gives an
            // empty body.
            try (InputStream input = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                if (input != null) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The check comes before the write, so the buffer never holds more than
                        // MAX_RESPONSE bytes.
                        if (response.size() + read > MAX_RESPONSE) {
                            throw new IllegalStateException("服务器响应过大");
                        }
                        response.write(buffer, 0, read);
                    }
                }
                return new Result(statusCode, new String(response.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every exit, including the header and size exceptions thrown inside the try.
            connection.disconnect();
        }
    }

    private static boolean claimMediaPath(String path) {
        // A claim media path has a 43-character session token, a 36-character claim id and a slot
        // of one or two digits, e.g. .../publish-media/3.
        return path.matches(
                "/m/distribute/[A-Za-z0-9_-]{43}/claims/[a-f0-9-]{36}/publish-media/[0-9]{1,2}");
    }

    public static boolean isPublishMediaPath(String path) {
        // Accepts either the claim form or the cloud-note form, which has a 36-character note id.
        return claimMediaPath(path)
                || path.matches("/api/v1/cloud-notes/[a-f0-9-]{36}/publish-media/[0-9]{1,2}");
    }

    public static Result uploadMotionPhoto(String urlText, Map<String, String> headers, File file) throws Exception {
        URI uri = validateUrl(urlText);
        // The file must be between 32 bytes and 50 MiB.
        if (!isPublishMediaPath(uri.getRawPath())
                || !file.isFile() || file.length() < 32
                || file.length() > 50L * 1024 * 1024) {
            throw new IllegalArgumentException("实况上传地址或文件无效");
        }
        boolean claimUpload = claimMediaPath(uri.getRawPath());
        // Claim uploads may carry only content type and the distribution session; note uploads use
        // the account headers. The send loop further down relies on this check for header names.
        for (String name : headers.keySet()) {
            String key = name.toLowerCase(Locale.US);
            if (!(claimUpload ? Arrays.asList("content-type", "x-distribution-session")
                    : Arrays.asList("content-type", "authorization", "x-device-id", "x-tenant-id")).contains(key)) {
                throw new IllegalArgumentException("实况上传请求头无效");
            }
        }
        // Replaces the trailing /publish-media/N with /publish-plan, e.g.
        // .../cloud-notes/ID/publish-media/2 becomes .../cloud-notes/ID/publish-plan. The
        // lookahead matches only when that segment ends the path or comes just before a query.
        String publishPlanUrl = urlText.replaceFirst(
                "/publish-media/[0-9]{1,2}(?=\\?|$)",
                "/publish-plan");
        // The plan is fetched first with the same headers. A non-2xx reply is returned as it is,
        // and nothing is uploaded.
        Result planResponse = request(publishPlanUrl, "GET", headers, new byte[0]);
        if (planResponse.statusCode < 200 || planResponse.statusCode >= 300) {
            return planResponse;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The whole file is hashed before sending, so its digest and size can travel in the URL
        // ahead of the body.
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder sha256 = new StringBuilder();
        for (byte value : digest.digest()) {
            sha256.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        // Uses & to extend an existing query, or ? to start a new one.
        String separator = uri.getRawQuery() == null ? "?" : "&";
        String uploadUrl = uri.toASCIIString() + separator
                + "sha256=" + sha256 + "&size=" + file.length();
        HttpURLConnection connection = (HttpURLConnection) new URI(uploadUrl).toURL()
                .openConnection();
        try {
            try {
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(120000);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                connection.setDoOutput(true);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    String name = header.getKey().toLowerCase(Locale.US);
                    String value = header.getValue();
                    if (value == null || value.length() > 16384 || value.contains("\r") || value.contains("\n")) {
                        throw new IllegalArgumentException("实况上传请求头无效");
                    }
                    connection.setRequestProperty(header.getKey(), value);
                }
                // Set after the caller's headers, so it always replaces any Content-Type they
                // gave.
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Accept", "application/json");
                // Fixed-length streaming sends file.length() bytes without holding the file in
                // memory. In this mode, a demand for authentication from the server surfaces as
                // HttpRetryException.
                connection.setFixedLengthStreamingMode(file.length());
                try (FileInputStream input = new FileInputStream(file);
                        OutputStream output = connection.getOutputStream()) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
                int statusCode = connection.getResponseCode();
                try (InputStream input = statusCode >= 400 ? connection.getErrorStream()
                        : connection.getInputStream()) {
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    if (input != null) {
                        byte[] buffer = new byte[16384];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            if (response.size() + read > MAX_RESPONSE) {
                                throw new IllegalStateException("服务器响应过大");
                            }
                            response.write(buffer, 0, read);
                        }
                    }
                    return new Result(statusCode, new String(response.toByteArray(), StandardCharsets.UTF_8));
                }
            } catch (HttpRetryException failure) {
                // A status that could not be retried in streaming mode becomes a JSON error body
                // asking the user to log in again.
                return new Result(
                        failure.responseCode(),
                        "{\"success\":false,\"error\":{\"message\":\"请重新验证登录状态\"}}");
            } catch (IOException failure) {
                // The upload broke off: use the server's status if one arrived, else consult the publish plan.
                int statusCode = -1;
                try {
                    // A status may still be readable after a write failure.
                    statusCode = connection.getResponseCode();
                } catch (HttpRetryException retry) {
                    statusCode = retry.responseCode();
                } catch (IOException ignored) {
                }
                if (statusCode >= 400) {
                    return new Result(
                            statusCode, "{\"success\":false,\"error\":{\"message\":\"实况上传未完成，请重试\"}}");
                }
                // With no error status from the upload, the publish plan decides: an error status
                // from it is returned.
                try {
                    Result planStatus = request(publishPlanUrl, "GET", headers, new byte[0]);
                    if (planStatus.statusCode >= 400) {
                        return planStatus;
                    }
                } catch (IOException ignored) {
                }
                // Reached when neither the upload nor the plan shows an error, including when the
                // plan request itself fails with IOException.
                throw failure;
            }
        } finally {
            connection.disconnect();
        }
    }
}
