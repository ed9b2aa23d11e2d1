package com.sollerio.shiningglitterlivewallpaper.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a that loops forever. Each frame gets its own 256-colour palette,
 * picked from the frame's colours by median cut, and is shown for a fixed 400 ms.
 */
public class GifEncoder {

    /** Frame delay in hundredths of a second, 40 = 400 ms. */
    private static final int FRAME_DELAY = 40;
    /** Histogram bins use 5 bits per channel. */
    private static final int BITS = 5;
    private static final int MAX_LZW_CODE = 4095;

    private int width = -1;
    private int height = -1;
    private boolean headerWritten;

    /**
     * Sets the image size. -1 for either size means that the first frame's size is used.
     */
    public void start(OutputStream out, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        headerWritten = false;
    }

    /**
     * Appends one frame. A bitmap of another size than the first frame is scaled to that size.
     */
    public void addFrame(OutputStream out, Bitmap bitmap) throws IOException {
        if (width <= 0 || height <= 0) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        Bitmap source = bitmap;
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            source = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        if (source != bitmap) {
            source.recycle();
        }
        writeHeaderIfNeeded(out);
        writeFrame(out, pixels);
    }

    /**
     * Writes the trailer, then flushes and closes the stream.
     */
    public void finish(OutputStream out) throws IOException {
        if (width <= 0 || height <= 0) {
            width = 1;
            height = 1;
        }
        writeHeaderIfNeeded(out);
        out.write(0x3B);
        out.flush();
        out.close();
    }

    /**
     * Header, logical screen descriptor without a global colour table and the NETSCAPE2.0 loop
     * extension with a loop count of 0 (forever).
     */
    private void writeHeaderIfNeeded(OutputStream out) throws IOException {
        if (headerWritten) {
            return;
        }
        headerWritten = true;
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write("GIF89a".getBytes("US-ASCII"));
        writeShort(header, width);
        writeShort(header, height);
        header.write(0);
        header.write(0);
        header.write(0);
        header.write(0x21);
        header.write(0xFF);
        header.write(11);
        header.write("NETSCAPE2.0".getBytes("US-ASCII"));
        header.write(3);
        header.write(1);
        writeShort(header, 0);
        header.write(0);
        out.write(header.toByteArray());
    }

    /**
     * Graphic control extension, image descriptor with a local colour table and the LZW data.
     */
    private void writeFrame(OutputStream out, int[] pixels) throws IOException {
        int[] palette = buildPalette(pixels);
        byte[] indices = mapPixels(pixels, palette);
        ByteArrayOutputStream frame = new ByteArrayOutputStream(pixels.length / 2 + 1024);
        frame.write(0x21);
        frame.write(0xF9);
        frame.write(4);
        // Disposal method 1: leave the frame in place.
        frame.write(0x04);
        writeShort(frame, FRAME_DELAY);
        frame.write(0);
        frame.write(0);
        frame.write(0x2C);
        writeShort(frame, 0);
        writeShort(frame, 0);
        writeShort(frame, width);
        writeShort(frame, height);
        // Local colour table of 2^(7+1) = 256 entries, not interlaced.
        frame.write(0x87);
        for (int i = 0; i < 256; i++) {
            int color = palette[i];
            frame.write((color >> 16) & 0xFF);
            frame.write((color >> 8) & 0xFF);
            frame.write(color & 0xFF);
        }
        frame.write(8);
        compress(frame, indices);
        out.write(frame.toByteArray());
    }

    /**
     * Median cut over a 15-bit histogram. Boxes are split at the pixel median of their longest
     * side, and each palette entry is the mean of the pixels in its box. Unused entries are black.
     */
    private static int[] buildPalette(int[] pixels) {
        int binCount = 1 << (3 * BITS);
        int[] counts = new int[binCount];
        long[] sumR = new long[binCount];
        long[] sumG = new long[binCount];
        long[] sumB = new long[binCount];
        for (int color : pixels) {
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            int bin = binOf(r, g, b);
            counts[bin]++;
            sumR[bin] += r;
            sumG[bin] += g;
            sumB[bin] += b;
        }
        int used = 0;
        for (int count : counts) {
            if (count > 0) {
                used++;
            }
        }
        int[] bins = new int[used];
        int n = 0;
        for (int bin = 0; bin < binCount; bin++) {
            if (counts[bin] > 0) {
                bins[n++] = bin;
            }
        }

        // Each box is a range [start, end) of bins, with its split channel and score cached.
        int[] starts = new int[256];
        int[] ends = new int[256];
        int[] channels = new int[256];
        long[] scores = new long[256];
        int boxes = 0;
        if (used > 0) {
            starts[0] = 0;
            ends[0] = used;
            scoreBox(bins, counts, starts, ends, channels, scores, 0);
            boxes = 1;
        }
        int[] sorted = new int[used];
        while (boxes < 256) {
            int best = -1;
            for (int i = 0; i < boxes; i++) {
                if (scores[i] > 0 && (best < 0 || scores[i] > scores[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                break;
            }
            int start = starts[best];
            int end = ends[best];
            sortByChannel(bins, sorted, start, end, channels[best]);
            long total = 0;
            for (int j = start; j < end; j++) {
                total += counts[bins[j]];
            }
            long half = 0;
            int split = start + 1;
            for (int j = start; j < end - 1; j++) {
                half += counts[bins[j]];
                split = j + 1;
                if (half * 2 >= total) {
                    break;
                }
            }
            ends[best] = split;
            starts[boxes] = split;
            ends[boxes] = end;
            scoreBox(bins, counts, starts, ends, channels, scores, best);
            scoreBox(bins, counts, starts, ends, channels, scores, boxes);
            boxes++;
        }

        int[] palette = new int[256];
        for (int i = 0; i < boxes; i++) {
            long count = 0;
            long r = 0;
            long g = 0;
            long b = 0;
            for (int j = starts[i]; j < ends[i]; j++) {
                int bin = bins[j];
                count += counts[bin];
                r += sumR[bin];
                g += sumG[bin];
                b += sumB[bin];
            }
            palette[i] = (int) ((r + count / 2) / count) << 16
                    | (int) ((g + count / 2) / count) << 8
                    | (int) ((b + count / 2) / count);
        }
        return palette;
    }

    /**
     * Picks the box's longest channel and scores it as that length times its pixel count. A box
     * of one bin cannot be split and scores 0.
     */
    private static void scoreBox(int[] bins, int[] counts, int[] starts, int[] ends,
                                 int[] channels, long[] scores, int box) {
        if (ends[box] - starts[box] < 2) {
            scores[box] = 0;
            return;
        }
        int[] range = channelRanges(bins, starts[box], ends[box]);
        int channel = 0;
        for (int c = 1; c < 3; c++) {
            if (range[c] > range[channel]) {
                channel = c;
            }
        }
        long pixelCount = 0;
        for (int j = starts[box]; j < ends[box]; j++) {
            pixelCount += counts[bins[j]];
        }
        channels[box] = channel;
        scores[box] = (range[channel] + 1L) * pixelCount;
    }

    private static int binOf(int r, int g, int b) {
        int shift = 8 - BITS;
        return (r >> shift) << (2 * BITS) | (g >> shift) << BITS | (b >> shift);
    }

    private static int channelOf(int bin, int channel) {
        return (bin >> ((2 - channel) * BITS)) & ((1 << BITS) - 1);
    }

    /**
     * Difference between the largest and smallest value of each channel in the range.
     */
    private static int[] channelRanges(int[] bins, int start, int end) {
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {-1, -1, -1};
        for (int j = start; j < end; j++) {
            for (int c = 0; c < 3; c++) {
                int value = channelOf(bins[j], c);
                if (value < min[c]) {
                    min[c] = value;
                }
                if (value > max[c]) {
                    max[c] = value;
                }
            }
        }
        return new int[]{max[0] - min[0], max[1] - min[1], max[2] - min[2]};
    }

    /**
     * Counting sort of bins[start, end) by one channel, using temp as scratch space.
     */
    private static void sortByChannel(int[] bins, int[] temp, int start, int end, int channel) {
        int[] offsets = new int[(1 << BITS) + 1];
        for (int j = start; j < end; j++) {
            offsets[channelOf(bins[j], channel) + 1]++;
        }
        for (int v = 1; v < offsets.length; v++) {
            offsets[v] += offsets[v - 1];
        }
        for (int j = start; j < end; j++) {
            temp[start + offsets[channelOf(bins[j], channel)]++] = bins[j];
        }
        System.arraycopy(temp, start, bins, start, end - start);
    }

    /**
     * Maps every pixel to its nearest palette entry by squared RGB distance. Results are cached
     * per colour in a small direct-mapped table.
     */
    private static byte[] mapPixels(int[] pixels, int[] palette) {
        int cacheSize = 1 << 16;
        int[] cacheKeys = new int[cacheSize];
        byte[] cacheValues = new byte[cacheSize];
        Arrays.fill(cacheKeys, -1);
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i] & 0xFFFFFF;
            int slot = (color * 0x9E3779B1) >>> 16;
            if (cacheKeys[slot] != color) {
                cacheKeys[slot] = color;
                cacheValues[slot] = (byte) nearest(palette, color);
            }
            indices[i] = cacheValues[slot];
        }
        return indices;
    }

    private static int nearest(int[] palette, int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = ((palette[i] >> 16) & 0xFF) - r;
            int dg = ((palette[i] >> 8) & 0xFF) - g;
            int db = (palette[i] & 0xFF) - b;
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
                if (distance == 0) {
                    break;
                }
            }
        }
        return best;
    }

    /**
     * GIF LZW with a minimum code size of 8. Codes start at 9 bits and grow up to 12. A clear
     * code is sent first and whenever the table is full, and the end code closes the data.
     */
    private static void compress(ByteArrayOutputStream out, byte[] indices) {
        final int clearCode = 256;
        final int endCode = 257;
        int tableSize = 8192;
        int[] keys = new int[tableSize];
        int[] codes = new int[tableSize];
        Arrays.fill(keys, -1);
        BitWriter writer = new BitWriter(out);
        int codeSize = 9;
        int nextCode = endCode + 1;
        writer.write(clearCode, codeSize);
        if (indices.length > 0) {
            int prefix = indices[0] & 0xFF;
            for (int i = 1; i < indices.length; i++) {
                int c = indices[i] & 0xFF;
                int key = (prefix << 8) | c;
                int slot = (key * 0x9E3779B1) >>> 19;
                while (keys[slot] != -1 && keys[slot] != key) {
                    slot = (slot + 1) & (tableSize - 1);
                }
                if (keys[slot] == key) {
                    prefix = codes[slot];
                    continue;
                }
                writer.write(prefix, codeSize);
                if (nextCode < MAX_LZW_CODE) {
                    keys[slot] = key;
                    codes[slot] = nextCode;
                    if (nextCode == (1 << codeSize) && codeSize < 12) {
                        codeSize++;
                    }
                    nextCode++;
                } else {
                    writer.write(clearCode, codeSize);
                    Arrays.fill(keys, -1);
                    codeSize = 9;
                    nextCode = endCode + 1;
                }
                prefix = c;
            }
            writer.write(prefix, codeSize);
            // The decoder adds an entry after this last code too, which may widen the codes.
            if (nextCode < MAX_LZW_CODE && nextCode == (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
        }
        writer.write(endCode, codeSize);
        writer.finish();
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /**
     * Packs codes least significant bit first into data sub-blocks of up to 255 bytes.
     */
    private static class BitWriter {
        private final ByteArrayOutputStream out;
        private final byte[] block = new byte[255];
        private int blockLength;
        private int bits;
        private int bitCount;

        BitWriter(ByteArrayOutputStream out) {
            this.out = out;
        }

        void write(int code, int size) {
            bits |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                addByte(bits & 0xFF);
                bits >>>= 8;
                bitCount -= 8;
            }
        }

        /** Writes the remaining bits, the last block and the block terminator. */
        void finish() {
            if (bitCount > 0) {
                addByte(bits & 0xFF);
                bits = 0;
                bitCount = 0;
            }
            flushBlock();
            out.write(0);
        }

        private void addByte(int value) {
            block[blockLength++] = (byte) value;
            if (blockLength == 255) {
                flushBlock();
            }
        }

        private void flushBlock() {
            if (blockLength > 0) {
                out.write(blockLength);
                out.write(block, 0, blockLength);
                blockLength = 0;
            }
        }
    }
}
