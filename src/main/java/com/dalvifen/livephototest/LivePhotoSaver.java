/*
 * Copies a finished image, and its paired video when there is one, into the shared gallery through
 * MediaStore: images under Pictures, videos under Movies. From API 29 each item stays pending
 * until its bytes are written.
 */
package com.dalvifen.livephototest;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

final class LivePhotoSaver {
    private LivePhotoSaver() {
    }

    static JSONObject save(Activity activity, String imagePath, String fileName, String videoPath,
                           String videoFileName) throws Exception {
        // Without a given name, the source file's own name is used, so '/cache/x/motion.jpg' is
        // saved as 'motion.jpg'.
        String imageName = fileName == null || fileName.isEmpty() ? new File(imagePath).getName() : fileName;
        JSONObject result = new JSONObject().put("ok", true);
        Uri image = insert(activity.getContentResolver(), new File(imagePath), imageName, false);
        result.put("imageUri", image.toString()).put("imageName", imageName);
        if (videoPath != null && !videoPath.isEmpty()) {
            // The default video name swaps the image's last extension for .mp4. 'IMG_1.live.jpg'
            // becomes 'IMG_1.live.mp4', and a name with no dot, such as 'photo', becomes
            // 'photo.mp4'.
            String videoName = videoFileName == null || videoFileName.isEmpty()
                    ? imageName.replaceFirst("\\.[^.]*$", "") + ".mp4" : videoFileName;
            Uri video = insert(activity.getContentResolver(), new File(videoPath), videoName, true);
            result.put("videoUri", video.toString()).put("videoName", videoName);
        }
        return result;
    }

    private static Uri insert(ContentResolver resolver, File source, String name, boolean video) throws Exception {
        // The source must be an existing regular file, and this check runs before any row is
        // inserted.
        if (!source.isFile()) throw new IllegalArgumentException("文件不存在");
        String lower = name.toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The MIME type comes only from the display name's ending; any name not ending in .png or
        // .webp is stored as JPEG.
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".webp") ? "image/webp" : "image/jpeg");
        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // RELATIVE_PATH and IS_PENDING exist only from Android 10 (API 29); while an item is
        // pending, other apps do not see it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        // The row has to exist before its bytes can be written through the uri this returns.
        Uri uri = resolver.insert(collection, values);
        if (uri == null) throw new IllegalStateException("无法写入相册");
        try (InputStream input = new FileInputStream(source); OutputStream output = resolver.openOutputStream(uri)) {
            if (output == null) throw new IllegalStateException("无法写入相册");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        } catch (Exception e) {
            // A failed copy removes the inserted row, so no empty or partial item is left in the
            // gallery.
            resolver.delete(uri, null, null);
            throw e;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            // Clearing the flag publishes the finished item; older versions skip this step because
            // they never set the flag.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }
        return uri;
    }
}
