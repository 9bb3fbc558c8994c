package com.dalvifen.livephoto;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class MotionPhotoJpeg {
    private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\u0000".getBytes(StandardCharsets.US_ASCII);

    private MotionPhotoJpeg() {
    }

    static void pack(File photo, File video, File output, AndroidMotionFormat format,
                     long presentationTimeUs, long trailerTimeUs, int huaweiFrameIndex) throws IOException {
        if (format == AndroidMotionFormat.VIVO) {
            throw new IllegalArgumentException("vivo 需要配对文件");
        }
        if (format == AndroidMotionFormat.HUAWEI && (huaweiFrameIndex < 1 || huaweiFrameIndex > 999999)) {
            throw new IOException("华为实况视频帧数无效");
        }
        boolean oplus = format == AndroidMotionFormat.OPLUS;
        boolean samsung = format == AndroidMotionFormat.SAMSUNG;
        long videoLength = video.length();
        SamsungMotionTrailer trailer = samsung
                ? new SamsungMotionTrailer(videoLength, trailerTimeUs)
                : null;
        byte[] xmp = xmp(videoLength, oplus, trailer, presentationTimeUs)
                .getBytes(StandardCharsets.UTF_8);

        try (InputStream photoInput = new FileInputStream(photo);
             InputStream videoInput = new FileInputStream(video);
             DataOutputStream out = new DataOutputStream(new FileOutputStream(output))) {
            if (photoInput.read() != 0xff || photoInput.read() != 0xd8) {
                throw new IOException("封面不是 JPEG");
            }
            out.writeShort(0xffd8);
            // Huawei uses a fixed-width trailer instead of an XMP APP1 segment
            if (format != AndroidMotionFormat.HUAWEI) {
                out.writeShort(0xffe1);
                out.writeShort(XMP_HEADER.length + xmp.length + 2);
                out.write(XMP_HEADER);
                out.write(xmp);
            }
            byte[] buffer = new byte[65536];
            copy(photoInput, out, buffer);
            if (trailer != null) {
                trailer.writeVideoHeader(out);
            }
            copy(videoInput, out, buffer);
            if (trailer != null) {
                trailer.writeTail(out);
            }
            if (format == AndroidMotionFormat.HUAWEI) {
                writeHuaweiField(out, "v6_f0");
                writeHuaweiField(out, "0:" + huaweiFrameIndex);
                writeHuaweiField(out, "LIVE_" + (videoLength + 20));
            }
        }
    }

    private static void writeHuaweiField(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        if (bytes.length > 20) {
            throw new IOException("华为实况尾标字段过长");
        }
        out.write(bytes);
        for (int index = bytes.length; index < 20; index++) {
            out.writeByte(' ');
        }
    }

    private static String xmp(long videoLength, boolean oplus,
                              SamsungMotionTrailer trailer, long presentationTimeUs) {
        String vendor = oplus
                ? " xmlns:OpCamera=\"http://ns.oplus.com/photos/1.0/camera/\" "
                + "OpCamera:MotionPhotoPrimaryPresentationTimestampUs=\"0\" "
                + "OpCamera:MotionPhotoOwner=\"oplus\" "
                + "OpCamera:OLivePhotoVersion=\"2\" "
                + "OpCamera:VideoLength=\"" + videoLength + "\""
                : trailer != null
                ? ""
                : " GCamera:MicroVideo=\"1\" "
                + "GCamera:MicroVideoVersion=\"1\" "
                + "GCamera:MicroVideoOffset=\"" + videoLength + "\"";
        String padding = oplus || trailer != null ? " Item:Padding=\"0\"" : "";
        String primaryPadding = trailer != null
                ? " Item:Padding=\"" + trailer.padding() + "\""
                : padding;
        long container = trailer == null ? videoLength : videoLength + trailer.tailLength();
        return "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description" + (oplus ? " rdf:about=\"\"" : "") + " "
                + "xmlns:GCamera=\"http://ns.google.com/photos/1.0/camera/\" "
                + "xmlns:Container=\"http://ns.google.com/photos/1.0/container/\" "
                + "xmlns:Item=\"http://ns.google.com/photos/1.0/container/item/\" "
                + "GCamera:MotionPhoto=\"1\" GCamera:MotionPhotoVersion=\"1\""
                + vendor + " "
                + "GCamera:MotionPhotoPresentationTimestampUs=\""
                + (trailer == null ? 0 : presentationTimeUs) + "\">"
                + "<Container:Directory><rdf:Seq>"
                + "<rdf:li rdf:parseType=\"Resource\"><Container:Item "
                + "Item:Mime=\"image/jpeg\" Item:Semantic=\"Primary\""
                + (oplus ? " Item:Length=\"0\"" : "") + primaryPadding + "/></rdf:li>"
                + "<rdf:li rdf:parseType=\"Resource\"><Container:Item "
                + "Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\" Item:Length=\""
                + container + "\"" + padding + "/></rdf:li></rdf:Seq></Container:Directory>"
                + "</rdf:Description></rdf:RDF></x:xmpmeta>";
    }

    private static void copy(InputStream input, DataOutputStream output, byte[] buffer) throws IOException {
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }
}
