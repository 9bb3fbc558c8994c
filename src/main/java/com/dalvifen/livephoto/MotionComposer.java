/*
 * Turns a downloaded cover and video into the motion-photo files of this device's brand. compose
 * writes one motion JPEG, or a vivo cover and video pair, into a fresh directory under the cache;
 * composeForPublish always writes one motion JPEG there. cleanup removes that directory again.
 */
package com.dalvifen.livephoto;

import android.app.Activity;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

public final class MotionComposer {
    private MotionComposer() {
    }

    /**
     * Passes single as false, so the format follows the device's brand alone and a vivo phone gets
     * a cover and video pair with a non-empty videoPath.
     */
    public static String compose(Activity activity, String requestJson) throws Exception {
        return compose(activity, requestJson, false);
    }

    /**
     * Passes single as true: a vivo device falls back to the generic single-file JPEG, so
     * videoPath in the result stays empty.
     */
    public static String composeForPublish(Activity activity, String requestJson) throws Exception {
        return compose(activity, requestJson, true);
    }

    /**
     * Deletes only when the resolved path lies strictly inside the cache directory, after '..' and
     * links are resolved. Appending the separator keeps the cache directory itself and a sibling
     * such as 'cache2' out. Null, empty or outside paths return silently.
     */
    public static void cleanup(Activity activity, String directory) throws IOException {
        if (directory == null || directory.isEmpty()) return;
        File cache = activity.getCacheDir().getCanonicalFile();
        File target = new File(directory).getCanonicalFile();
        if (!target.getPath().startsWith(cache.getPath() + File.separator)) return;
        delete(target);
    }

    /**
     * Depth-first: children go before their parent, since a non-empty directory cannot be removed;
     * the results of delete are not checked.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    private static String compose(Activity activity, String requestJson, boolean single) throws Exception {
        JSONObject request = new JSONObject(requestJson);
        File cover = downloaded(activity, request.optString("imagePath"));
        File video = downloaded(activity, request.optString("videoPath"));
        AndroidMotionFormat format = AndroidMotionFormat.select(Build.BRAND, Build.MANUFACTURER);
        if (single && format == AndroidMotionFormat.VIVO) format = AndroidMotionFormat.GENERIC;
        // Samsung's XMP timestamp and the vivo pairing id take the frame shown as the still; 0 is the first.
        long presentationTimeUs = request.optLong("presentationTimeUs", 0);
        // The trailer time defaults to the still's time, so a request with presentationTimeUs
        // 1500000 and no trailerTimeUs passes 1500000 for both.
        long trailerTimeUs = request.optLong("trailerTimeUs", presentationTimeUs);
        File directory = Files.createTempDirectory(activity.getCacheDir().toPath(), "live_compose").toFile();
        // videoPath starts empty and is filled only for a vivo pair, so a caller can tell the two
        // result shapes apart.
        JSONObject result = new JSONObject().put("directory", directory.getPath()).put("videoPath", "");
        try {
            File prepared = Mp4FastStart.prepare(video);
            try {
                if (format == AndroidMotionFormat.VIVO) {
                    File packedCover = new File(directory, "cover.jpg");
                    File packedVideo = new File(directory, "video.mp4");
                    VivoMotionPair.pack(cover, prepared, packedCover, packedVideo,
                            VivoMotionPair.newId(presentationTimeUs),
                            Build.MODEL == null || Build.MODEL.isEmpty() ? Build.BRAND : Build.MODEL);
                    result.put("imagePath", packedCover.getPath()).put("videoPath", packedVideo.getPath());
                } else {
                    File output = new File(directory, "motion.jpg");
                    MotionPhotoJpeg.pack(cover, prepared, output, format, presentationTimeUs, trailerTimeUs,
                            request.optInt("huaweiFrameIndex", 0));
                    result.put("imagePath", output.getPath());
                }
            } finally {
                // A separate fast-start copy is temporary and is removed whether packing worked or
                // not; the downloaded video itself is left in place.
                if (!prepared.equals(video)) prepared.delete();
            }
        } catch (Exception e) {
            // On any failure the half-written directory is removed before the error is rethrown,
            // so only a successful call hands out a directory for cleanup.
            delete(directory);
            throw e;
        }
        return result.toString();
    }

    private static File downloaded(Activity activity, String path) throws IOException {
        File base = new File(activity.getCacheDir(), "live_downloads").getCanonicalFile();
        File file = new File(path).getCanonicalFile();
        // Accepts only an existing regular file strictly inside cache/live_downloads after
        // canonical resolution; an empty path is rejected as well.
        if (path.isEmpty() || !file.getPath().startsWith(base.getPath() + File.separator) || !file.isFile()) {
            throw new IllegalArgumentException("文件路径无效");
        }
        return file;
    }
}
