/*
 * Produces a vivo live photo as two separate files linked by a shared id. pack copies the cover
 * unchanged and appends a vivo block with photo JSON. It then copies the MP4 with the ftyp major
 * brand overwritten and appends a uuid box holding a block with video JSON. sealToEnd finally
 * gives each size-zero box in the original-length part an explicit size. newId generates ids of
 * the form pack accepts.
 */
package com.dalvifen.livephoto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

final class VivoMotionPair {
    private static final byte[] UUID_TYPE = "vivoMediaExtInfo".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] MAGIC = {
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x1b, 0x2a, 0x39, 0x48,
            0x57, 0x66, 0x75, (byte) 0x84, (byte) 0x93, (byte) 0xa2, (byte) 0xb3
    };

    private VivoMotionPair() {
    }

    static String newId(long timeUs) {
        // Example: 1234567 µs becomes 00000012345670, fourteen zero-padded digits of timeUs * 10.
        String time = String.format(Locale.ROOT, "%014d", timeUs * 10);
        // The first six characters of a random UUID string are lowercase hex, which matches the
        // [0-9a-f]{6} check in pack.
        String random = UUID.randomUUID().toString().substring(0, 6);
        return time + random + "00000000";
    }

    static void pack(File cover, File video, File packedCover, File packedVideo,
                     String id, String brand) throws IOException {
        if (!id.matches("[0-9]{14}[0-9a-f]{6}00000000")) {
            throw new IOException("vivo 实况配对 ID 无效");
        }
        // Keeps only letters, digits, space, underscore, dot and hyphen, so the model cannot close
        // the JSON string early.
        String model = brand == null ? "vivo" : brand.replaceAll("[^ A-Za-z0-9_.-]", "");
        String common = "\"com.android.camera.takenmodel\":\"" + model
                + "\",\"com.android.camera.camerafacing\":\"0\""
                + ",\"com.android.camera.livephoto\":\"" + id + "\",\"version\":2012";
        String photoJson = "{" + common + ",\"com.android.camera.joint.fullview.orientation\":0"
                + ",\"com.android.camera.hdr\":-1,\"com.android.camera.fisheye\":-1"
                + ",\"com.android.camera.document\":-1,\"com.android.camera.joint.conshoot\":0"
                + ",\"com.android.camera.joint.motioncapture\":0"
                + ",\"com.android.camera.joint.fullview\":false}";
        String videoJson = "{" + common + ",\"com.android.camera.imageTime\":44"
                + ",\"com.android.camera.moduleid\":\"live_photo\""
                + ",\"com.android.camera.faceInfo\":{}}";
        byte[] buffer = new byte[65536];
        try (InputStream input = new FileInputStream(cover);
             DataOutputStream output = new DataOutputStream(new FileOutputStream(packedCover))) {
            copy(input, output, buffer);
            writeBlock(output, photoJson, id);
        }
        try (DataInputStream input = new DataInputStream(new FileInputStream(video));
             DataOutputStream output = new DataOutputStream(new FileOutputStream(packedVideo))) {
            // The ftyp size must be at least 16 so that the 4-byte major brand overwritten below
            // lies inside ftyp.
            byte[] ftyp = new byte[8];
            input.readFully(ftyp);
            if (!"ftyp".equals(new String(ftyp, 4, 4, StandardCharsets.US_ASCII))
                    || ByteBuffer.wrap(ftyp).getInt() < 16) {
                throw new IOException("vivo 实况需要标准 MP4 ftyp");
            }
            // The major brand is replaced with "mp42"
            input.readInt();
            output.write(ftyp);
            output.writeBytes("mp42");
            copy(input, output, buffer);
            // Box header, extended type, and the fixed 23 bytes of the block around json, id and magic
            int size = 8 + UUID_TYPE.length + 23 + videoJson
                    .getBytes(StandardCharsets.UTF_8).length + id.length() + MAGIC.length;
            // Example: 300 bytes of UTF-8 JSON with a 28-character id and 15 magic bytes gives 8 +
            // 16 + 23 + 300 + 28 + 15 = 390.
            output.writeInt(size);
            output.writeBytes("uuid");
            output.write(UUID_TYPE);
            writeBlock(output, videoJson, id);
        }
        // Without this, a trailing size-zero box such as mdat would run to the new end of file and
        // swallow the appended uuid box.
        Mp4FastStart.sealToEnd(packedVideo, video.length());
    }

    private static void writeBlock(DataOutputStream output, String json, String id)
            throws IOException {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        output.writeBytes("vivo");
        output.write(payload);
        output.writeInt(payload.length);
        output.writeBytes("cameralbum!");
        // This length counts its own 4 bytes plus the id and the magic bytes.
        output.writeInt(4 + id.length() + MAGIC.length);
        output.writeBytes(id);
        output.write(MAGIC);
    }

    /**
     * Copies from the stream's current position, which for the video is just past the consumed
     * ftyp header and major brand.
     */
    private static void copy(InputStream input, DataOutputStream output, byte[] buffer)
            throws IOException {
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }
}
