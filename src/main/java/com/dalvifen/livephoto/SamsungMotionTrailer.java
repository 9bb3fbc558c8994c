/*
 * Builds the Samsung trailer that MotionPhotoJpeg writes around the video. writeVideoHeader emits
 * one record header just before the video bytes. writeTail then emits three small records, an SEFH
 * directory, its size and SEFT. Each record starts with two zero bytes, a little-endian type, a
 * little-endian name length and the name. padding and tailLength feed the XMP item sizes.
 */
package com.dalvifen.livephoto;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class SamsungMotionTrailer {
    private static final int[] TYPES = {2608, 2561, 2721, 3169};
    private static final String[] NAMES = {
            "MotionPhoto_Data",
            "Image_UTC_Data",
            "MCC_Data",
            "Camera_Capture_Mode_Info"
    };
    /**
     * The directory has 12 bytes of SEFH, version and count plus 12 bytes per entry: 12 + 4 * 12 =
     * 60.
     */
    private static final int DIRECTORY_SIZE = 12 + NAMES.length * 12;

    private final String[] payloads;
    private final int[] lengths = new int[NAMES.length];
    private final int total;

    SamsungMotionTrailer(long videoLength, long timeUs) throws IOException {
        // The 1024 margin keeps the int sum of all record lengths from overflowing.
        if (videoLength <= 0 || videoLength > Integer.MAX_VALUE - 1024) {
            throw new IOException("三星实况视频长度无效");
        }
        payloads = new String[]{"", Long.toString(timeUs), "460", "1"};
        int sum = 0;
        for (int index = 0; index < NAMES.length; index++) {
            // The first record's length includes the video bytes that follow its header. Example:
            // a 1000-byte video gives 8 + 16 + 1000 = 1024.
            lengths[index] = 8 + NAMES[index].length()
                    + (index == 0 ? (int) videoLength : payloads[index].length());
            sum += lengths[index];
        }
        total = sum;
    }

    int padding() {
        return 8 + NAMES[0].length();
    }

    int tailLength() {
        // Everything after the video: the three remaining records, the directory, and the 8-byte
        // size-plus-SEFT footer.
        return total - lengths[0] + DIRECTORY_SIZE + 8;
    }

    void writeVideoHeader(DataOutputStream output) throws IOException {
        writeHeader(output, 0);
    }

    void writeTail(DataOutputStream output) throws IOException {
        for (int index = 1; index < NAMES.length; index++) {
            writeHeader(output, index);
            output.write(payloads[index].getBytes(StandardCharsets.US_ASCII));
        }
        output.writeBytes("SEFH");
        littleInt(output, 107);
        littleInt(output, NAMES.length);
        // Each entry records its distance back from the directory and its length
        int offset = total;
        // The first entry's offset equals total, and each later offset drops by the preceding
        // record's length.
        for (int index = 0; index < NAMES.length; index++) {
            output.writeShort(0);
            output.writeShort(Short.reverseBytes((short) TYPES[index]));
            littleInt(output, offset);
            littleInt(output, lengths[index]);
            offset -= lengths[index];
        }
        littleInt(output, DIRECTORY_SIZE);
        output.writeBytes("SEFT");
    }

    private void writeHeader(DataOutputStream output, int index) throws IOException {
        output.writeShort(0);
        output.writeShort(Short.reverseBytes((short) TYPES[index]));
        littleInt(output, NAMES[index].length());
        output.write(NAMES[index].getBytes(StandardCharsets.US_ASCII));
    }

    private static void littleInt(DataOutputStream output, int value) throws IOException {
        output.writeInt(Integer.reverseBytes(value));
    }
}
