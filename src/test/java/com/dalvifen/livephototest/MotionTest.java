package com.dalvifen.livephototest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** composeLivePhoto and uploadPublishPhoto through MotionComposer, per phone brand. */
@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    private App app;

    private JSONObject compose(byte[] cover, JSONObject extra) throws Exception {
        app = new App();
        return app.call("composeLivePhoto", extra.put("imagePath", app.download("cover.jpg", cover))
                .put("videoPath", app.download("clip.mp4", App.mp4())).put("fileName", "LIVE_1"));
    }

    private String saved(JSONObject answer, String key) throws Exception {
        return new String(App.read(app.activity.getContentResolver().openInputStream(Uri.parse(answer.getString(key)))),
                StandardCharsets.ISO_8859_1);
    }

    private static String message(JSONObject answer) throws Exception {
        assertEquals("COMPOSE_FAILED", answer.getJSONObject("error").getString("code"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void genericDeviceSavesOneMotionJpegWithFastStartVideo() throws Exception {
        ShadowBuild.setBrand("google");
        ShadowBuild.setManufacturer("Google");
        JSONObject got = compose(App.jpeg(), new JSONObject());
        assertTrue(got.toString(), got.getBoolean("ok"));
        assertEquals("LIVE_1.jpg", got.getString("imageName"));
        assertFalse(got.has("videoUri"));
        String motion = saved(got, "imageUri");
        assertTrue(motion.startsWith("\u00FF\u00D8"));
        assertTrue(motion.contains("MotionPhoto"));
        int ftyp = motion.indexOf("ftypisom");
        assertTrue(ftyp > 0 && motion.indexOf("moov", ftyp) < motion.indexOf("mdat", ftyp));
        assertEquals(0, app.activity.getCacheDir().listFiles((dir, name) -> name.startsWith("live_compose")).length);
    }

    @Test
    public void samsungAndHuaweiWriteTheirOwnTrailers() throws Exception {
        ShadowBuild.setBrand("samsung");
        String samsung = saved(compose(App.jpeg(), new JSONObject().put("trailerTimeUs", 1500000)), "imageUri");
        assertTrue(samsung.contains("MotionPhoto_Data") && samsung.contains("1500000") && samsung.endsWith("SEFT"));

        ShadowBuild.setBrand("HUAWEI");
        String huawei = saved(compose(App.jpeg(), new JSONObject().put("huaweiFrameIndex", 3)), "imageUri");
        assertFalse(huawei.contains("http://ns.adobe.com/xap/1.0/"));
        String tail = String.format("%-20s%-20s%-20s", "v6_f0", "0:3", "LIVE_" + (App.mp4().length + 20));
        assertTrue(huawei.endsWith(tail));
    }

    @Test
    public void vivoDeviceSavesThePairedCoverAndVideo() throws Exception {
        ShadowBuild.setBrand("vivo");
        ShadowBuild.setManufacturer("vivo");
        JSONObject got = compose(App.jpeg(), new JSONObject());
        assertTrue(got.toString(), got.getBoolean("ok"));
        assertTrue(got.toString(), got.getString("imageName").matches("MATRIX_[a-f0-9-]{36}_vivo\\.jpg"));
        assertEquals(got.getString("imageName").replace(".jpg", ".mp4"), got.getString("videoName"));
        assertTrue(saved(got, "imageUri").startsWith("\u00FF\u00D8"));
        assertTrue(saved(got, "videoUri").startsWith("\u0000\u0000\u0000\u0014ftypmp42"));
    }

    @Test
    public void publishOnVivoUploadsOneSingleMotionFile() throws Exception {
        ShadowBuild.setBrand("vivo");
        List<byte[]> bodies = new ArrayList<>();
        HttpServer cloud = App.server("/", exchange -> {
            bodies.add(App.read(exchange.getRequestBody()));
            App.reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        });
        try {
            App app = new App();
            JSONObject got = app.call("uploadPublishPhoto", new JSONObject()
                    .put("url", App.base(cloud) + "/api/v1/cloud-notes/" + UUID.randomUUID() + "/publish-media/2")
                    .put("headers", new JSONObject())
                    .put("imagePath", app.download("cover.jpg", App.jpeg()))
                    .put("videoPath", app.download("clip.mp4", App.mp4())));
            assertTrue(got.toString(), got.getBoolean("ok"));
            String file = new String(bodies.get(1), StandardCharsets.ISO_8859_1);
            assertTrue(file.startsWith("\u00FF\u00D8") && file.contains("MotionPhoto") && file.contains("ftypisom"));
        } finally {
            cloud.stop(0);
        }
    }

    @Test
    public void composeErrorsSurfaceTheirOwnMessages() throws Exception {
        app = new App();
        File outside = new File(app.activity.getFilesDir(), "cover.jpg");
        Files.write(outside.toPath(), App.jpeg());
        assertEquals("文件路径无效", message(app.call("composeLivePhoto", new JSONObject().put("imagePath", outside.getPath())
                .put("videoPath", app.download("clip.mp4", App.mp4())))));

        assertEquals("封面不是 JPEG", message(compose("GIF89a not a jpeg".getBytes(StandardCharsets.US_ASCII), new JSONObject())));

        ShadowBuild.setBrand("HUAWEI");
        assertEquals("华为实况视频帧数无效", message(compose(App.jpeg(), new JSONObject().put("huaweiFrameIndex", 0))));
    }
}
