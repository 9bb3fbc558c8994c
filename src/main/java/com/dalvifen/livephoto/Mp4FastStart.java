/*
 * Works on MP4 top-level boxes, either in place or through a copy. sealToEnd rewrites each
 * size-zero box header within a given length to an explicit 32-bit size, so bytes appended
 * afterwards are not swallowed by that box. prepare scans the top-level boxes and, when moov
 * follows the first mdat in an unfragmented file, writes a temporary copy with moov moved to where
 * that mdat began. It then walks the moved moov's sample tables and adds the moov size to each
 * chunk offset that pointed between the old mdat start and the old moov. Box parses and
 * bounds-checks one header for every step.
 */
package com.dalvifen.livephoto;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

final class Mp4FastStart {
    private static final long UINT32_MAX = 0xffff_ffffL;
    private static final String[] SAMPLE_TABLE_PATH = {"trak", "mdia", "minf", "stbl"};

    private Mp4FastStart() {
    }

    // Replaces "extends to end of file" box sizes with explicit sizes within the given length
    static void sealToEnd(File video, long expectedLength) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            // Only sibling boxes up to expectedLength are walked, so anything appended past that
            // length is never parsed.
            for (long position = 0; position < expectedLength; ) {
                Box box = new Box(file, position, expectedLength);
                if (box.sizeToEnd) {
                    // A size-zero box whose real size needs the 64-bit form cannot fit the 4-byte
                    // field, so it is rejected rather than truncated.
                    if (box.size > UINT32_MAX) {
                        throw new IOException("视频容器过大");
                    }
                    file.seek(position);
                    file.writeInt((int) box.size);
                }
                position = box.end;
            }
        }
    }

    // Returns the source itself, or a temporary copy with moov moved in front of mdat
    static File prepare(File source) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(source, "r")) {
            long length = file.length();
            long mdat = -1;
            Box moov = null;
            boolean fragmented = false;
            // Records the last moov, the first mdat and whether any moof appears among the
            // top-level boxes.
            for (long position = 0; position < length; ) {
                Box box = new Box(file, position, length);
                if (box.type.equals("moov")) {
                    moov = box;
                }
                if (box.type.equals("mdat") && mdat < 0) {
                    mdat = position;
                }
                if (box.type.equals("moof")) {
                    fragmented = true;
                }
                position = box.end;
            }
            if (moov == null || mdat < 0) {
                throw new IOException("视频缺少 moov/mdat");
            }
            // Fragmented files come back unchanged because only moov's chunk offset tables are
            // rewritten here, not any moof.
            if (moov.start < mdat || fragmented) {
                return source;
            }
            // Created beside the source and deleted here only when the rewrite fails.
            File output = File.createTempFile("faststart-", ".mp4", source.getParentFile());
            try (RandomAccessFile target = new RandomAccessFile(output, "rw")) {
                byte[] buffer = new byte[65536];
                // Example: mdat at 32 and moov at 1000 with size 200 puts moov at 32..232, the old
                // 32..1000 region at 232..1200, and bytes from 1200 on stay where they were.
                copy(file, target, 0, mdat, buffer);
                copy(file, target, moov.start, moov.size, buffer);
                copy(file, target, mdat, moov.start - mdat, buffer);
                copy(file, target, moov.end, length - moov.end, buffer);
                // At its new position a size-zero moov would run to the end of file across mdat,
                // so its explicit size is written at offset mdat.
                if (moov.sizeToEnd) {
                    if (moov.size > UINT32_MAX) {
                        throw new IOException("视频索引过大");
                    }
                    target.seek(mdat);
                    target.writeInt((int) moov.size);
                }
                // Scans the moved moov's children, from its payload to its end at the new
                // location.
                adjust(target, mdat + (moov.payload - moov.start),
                        mdat + moov.size, mdat, moov.start, moov.size, 0);
                return output;
            } catch (Throwable throwable) {
                output.delete();
                throw throwable;
            }
        }
    }

    // Walks trak/mdia/minf/stbl and shifts chunk offsets that pointed into the moved range
    private static void adjust(RandomAccessFile file, long start, long end, long sourceStart,
                               long segmentStart, long segmentSize, int depth) throws IOException {
        // Recurses one level per matching SAMPLE_TABLE_PATH name, so offset tables are found only
        // under trak/mdia/minf/stbl, and every other box is skipped whole.
        for (long position = start; position < end; ) {
            Box box = new Box(file, position, end);
            if (depth < SAMPLE_TABLE_PATH.length && box.type.equals(SAMPLE_TABLE_PATH[depth])) {
                adjust(file, box.payload, box.end, sourceStart,
                        segmentStart, segmentSize, depth + 1);
            } else if (depth == SAMPLE_TABLE_PATH.length
                    && (box.type.equals("stco") || box.type.equals("co64"))) {
                boolean large = box.type.equals("co64");
                int width = large ? 8 : 4;
                // The full-box header holds 4 bytes of version and flags plus a 4-byte entry
                // count, hence the minimum of 8.
                if (box.end - box.payload < 8) {
                    throw new IOException("视频偏移表无效");
                }
                file.seek(box.payload + 4);
                long count = file.readInt() & UINT32_MAX;
                // Example: a 28-byte stco payload holds at most (28 - 8) / 4 = 5 entries, so a
                // larger count is refused before any read.
                if (count > (box.end - box.payload - 8) / width) {
                    throw new IOException("视频偏移表无效");
                }
                for (long index = 0; index < count; index++) {
                    long at = file.getFilePointer();
                    long value = large ? file.readLong() : file.readInt() & UINT32_MAX;
                    // Only data between the old mdat start and the old moov start shifted, by
                    // exactly moov's size. Offsets before mdat or past the old moov end stay put.
                    if (value >= sourceStart && value < segmentStart) {
                        value += segmentSize;
                        // A 32-bit table cannot hold an offset pushed past 0xffffffff, so this
                        // fails instead of wrapping.
                        if (!large && value > UINT32_MAX) {
                            throw new IOException("视频偏移超出范围");
                        }
                        file.seek(at);
                        if (large) {
                            file.writeLong(value);
                        } else {
                            file.writeInt((int) value);
                        }
                    }
                }
            }
            position = box.end;
        }
    }

    private static void copy(RandomAccessFile input, RandomAccessFile output, long start,
                             long length, byte[] buffer) throws IOException {
        input.seek(start);
        while (length > 0) {
            // Each chunk is at most the buffer length, so the int cast is exact. readFully throws
            // if the file ends early.
            int chunk = (int) Math.min(length, buffer.length);
            input.readFully(buffer, 0, chunk);
            output.write(buffer, 0, chunk);
            length -= chunk;
        }
    }

    /**
     * Parses one box header at start and refuses any box that does not fit within limit. A size of
     * 1 means a 64-bit size follows the type, giving a 16-byte header. A size of 0 means the box
     * runs to limit.
     */
    private static final class Box {
        final String type;
        final boolean sizeToEnd;
        final long size;
        final long start;
        final long end;
        final long payload;

        Box(RandomAccessFile file, long start, long limit) throws IOException {
            if (limit - start < 8) {
                throw new IOException("视频容器无效");
            }
            file.seek(start);
            long value = file.readInt() & UINT32_MAX;
            byte[] rawType = new byte[4];
            file.readFully(rawType);
            type = new String(rawType, StandardCharsets.US_ASCII);
            long headerSize = value == 1 ? 16 : 8;
            if (limit - start < headerSize) {
                throw new IOException("视频容器无效");
            }
            sizeToEnd = value == 0;
            if (value == 1) {
                value = file.readLong();
            } else if (sizeToEnd) {
                value = limit - start;
            }
            size = value;
            // Keeping every box at least as long as its header guarantees each caller loop
            // advances.
            if (size < headerSize || size > limit - start) {
                throw new IOException("视频容器无效");
            }
            this.start = start;
            end = start + size;
            payload = start + headerSize;
        }
    }
}
