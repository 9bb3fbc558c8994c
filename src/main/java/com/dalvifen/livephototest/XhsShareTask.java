/*
 * Shares downloaded images with a title and text to the Xiaohongshu app. The images go into the
 * gallery through LivePhotoSaver first, so the receiving app reads them as content uris.
 */
package com.dalvifen.livephototest;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class XhsShareTask implements Runnable {
    /**
     * Setting this package sends the share straight to that app instead of to a chooser.
     */
    static final String PLATFORM_PACKAGE = "com.xingin.xhs";

    private final Activity activity;
    private final String requestJson;

    XhsShareTask(Activity activity, String requestJson) {
        this.activity = activity;
        this.requestJson = requestJson;
    }

    @Override
    public void run() {
        try {
            JSONObject request = new JSONObject(requestJson);
            String title = request.optString("title");
            String text = request.optString("text");
            JSONArray paths = request.getJSONArray("images");
            // Between 1 and 18 paths are accepted; an empty array or more than 18 fails at once.
            if (paths.length() == 0 || paths.length() > 18) throw new IllegalArgumentException("图片数量无效");
            File base = new File(activity.getCacheDir(), "live_downloads").getCanonicalFile();
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < paths.length(); i++) {
                File file = new File(paths.getString(i)).getCanonicalFile();
                // Each path must resolve to an existing file strictly inside cache/live_downloads.
                if (!file.getPath().startsWith(base.getPath() + File.separator) || !file.isFile()) {
                    throw new IllegalArgumentException("文件路径无效");
                }
                // Each image is saved into the gallery first, and its MediaStore uri is what gets
                // shared.
                uris.add(Uri.parse(LivePhotoSaver.save(activity, file.getPath(), file.getName(), "", "").getString("imageUri")));
            }
            // One image uses ACTION_SEND with a single stream, and more use ACTION_SEND_MULTIPLE
            // with a list. The text is the title, a newline and the text, or just the text when
            // the title is empty, so 'Trip' and 'Day 1' give 'Trip\nDay 1'.
            Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                    .setType("image/*").setPackage(PLATFORM_PACKAGE)
                    .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TITLE, title)
                    .putExtra(Intent.EXTRA_TEXT, title.isEmpty() ? text : title + "\n" + text)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Every uri also goes into the ClipData, so the read-permission flag covers all of
            // them and not just the first.
            ClipData clip = ClipData.newRawUri(title, uris.get(0));
            for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
            intent.setClipData(clip);
            activity.runOnUiThread(new XhsShareStarter(activity, intent));
        } catch (Exception e) {
            // Any failure, from bad JSON to a failed gallery save, ends in the same message.
            activity.runOnUiThread(() -> Toast.makeText(activity, "分享内容无效，请重新选择图片", Toast.LENGTH_LONG).show());
        }
    }
}
