/*
 * read parses the whole file into a list of full-canvas ARGB arrays, each with one delay. Every
 * frame is composed on a shared canvas, so later frames build on earlier ones. After read, the
 * source bytes are dropped and only frames and delays remain. advance must be called once before
 * getNextBitmap or getDelay yield a frame, because the pointer starts at -1.
 */
package com.us.imp;

import android.graphics.Bitmap;

import com.us.utils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF (87a/89a) for GifImageView: read takes the whole file and composes every frame
 * (LZW, local and global colour tables, transparency, interlacing, disposal); advance steps
 * through the frames in a loop, getNextBitmap draws the current one and getDelay gives its time.
 */
public class GifDecoder {
    /** Frame time when the file gives none, in ms. */
    static final int DEFAULT_DELAY = 100;

    /**
     * Logical screen size. Every stored frame is width × height pixels.
     */
    private int width;
    private int height;
    private final List<int[]> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private int framePointer = -1;

    private byte[] data;
    private int pos;

    public void read(InputStream in) throws IOException {
        // The stream is closed here once its bytes are taken.
        data = HttpUtils.readBytes(in);
        in.close();
        pos = 0;
        frames.clear();
        delays.clear();
        framePointer = -1;
        // A file shorter than six bytes yields a short header and fails the check.
        String header = new String(data, 0, Math.min(6, data.length), "US-ASCII");
        if (!header.equals("GIF87a") && !header.equals("GIF89a")) {
            throw new IOException("not a GIF file");
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        pos += 2;
        // The table size is 2 << n for the low three bits: n = 7 gives 256 colours and n = 0 gives
        // 2. The table is absent when the top bit is clear.
        int[] globalColors = (packed & 0x80) != 0 ? readColors(2 << (packed & 7)) : null;
        int[] canvas = new int[width * height];
        int disposal = 0;
        int delay = 0;
        int transparentIndex = -1;
        while (pos < data.length) {
            int block = readByte();
            if (block == 0x21) {
                int label = readByte();
                // Graphic control extension, read after its size byte. Disposal comes from bits
                // 2–4 and the delay from hundredths of a second (5 → 50 ms). The transparent index
                // counts only when bit 0 is set.
                if (label == 0xF9) {
                    readByte();
                    int gce = readByte();
                    disposal = (gce >> 2) & 7;
                    delay = readShort() * 10;
                    int index = readByte();
                    transparentIndex = (gce & 1) != 0 ? index : -1;
                }
                // Also consumes the terminator after a graphic control block, or all the data of
                // any other extension.
                skipSubBlocks();
            } else if (block == 0x2C) {
                int ix = readShort();
                int iy = readShort();
                int iw = readShort();
                int ih = readShort();
                int imagePacked = readByte();
                // A local table wins over the global one. With neither, colors is null and the
                // frame draws nothing.
                int[] colors = (imagePacked & 0x80) != 0 ? readColors(2 << (imagePacked & 7)) : globalColors;
                int minCodeSize = readByte();
                int[] pixels = decodeLzw(readSubBlocks(), minCodeSize, iw * ih);
                // Disposal 3 restores the canvas as it was before this frame, so the snapshot must
                // be taken before drawing.
                int[] previous = disposal == 3 ? canvas.clone() : null;
                int[] rows = rowOrder(ih, (imagePacked & 0x40) != 0);
                for (int r = 0; r < ih; r++) {
                    int y = iy + rows[r];
                    for (int x = 0; x < iw && y < height; x++) {
                        int index = pixels[r * iw + x];
                        // Transparent, out-of-table and off-canvas pixels leave the canvas as it
                        // is.
                        if (index != transparentIndex && colors != null && index < colors.length && ix + x < width) {
                            canvas[y * width + ix + x] = colors[index];
                        }
                    }
                }
                // The frame is copied after drawing and before disposal, so disposal affects only
                // later frames.
                frames.add(canvas.clone());
                delays.add(delay > 0 ? delay : DEFAULT_DELAY);
                if (disposal == 2) {
                    for (int y = iy; y < Math.min(height, iy + ih); y++) {
                        for (int x = ix; x < Math.min(width, ix + iw); x++) {
                            canvas[y * width + x] = 0;
                        }
                    }
                } else if (previous != null) {
                    canvas = previous;
                }
                // Control values apply to one image only and reset to defaults for the next.
                disposal = 0;
                delay = 0;
                transparentIndex = -1;
            } else {
                // 0x3B ends the file; anything else is not GIF data.
                break;
            }
        }
        data = null;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public boolean isValid() {
        return width > 0 && height > 0 && !frames.isEmpty();
    }

    /** Moves to the next frame, back to the first after the last; false when there is no other frame to move to. */
    public boolean advance() {
        // With three frames the pointer runs -1, 0, 1, 2, 0, and so on. A single frame moves once
        // to 0 and then returns false. No frames always returns false.
        if (frames.isEmpty() || (framePointer >= 0 && frames.size() == 1)) {
            return false;
        }
        framePointer = (framePointer + 1) % frames.size();
        return true;
    }

    /** The current frame's time in ms. */
    public int getDelay() {
        return framePointer < 0 ? 0 : delays.get(framePointer);
    }

    public Bitmap getNextBitmap() {
        if (framePointer < 0) {
            return null;
        }
        return Bitmap.createBitmap(frames.get(framePointer), width, height, Bitmap.Config.ARGB_8888);
    }

    private int readByte() throws IOException {
        if (pos >= data.length) {
            throw new IOException("GIF file ends early");
        }
        return data[pos++] & 0xFF;
    }

    private int readShort() throws IOException {
        // Little-endian: the bytes 0x2C, 0x01 give 300.
        return readByte() | (readByte() << 8);
    }

    private int[] readColors(int count) throws IOException {
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            colors[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return colors;
    }

    private void skipSubBlocks() throws IOException {
        for (int size = readByte(); size > 0; size = readByte()) {
            pos += size;
        }
    }

    private byte[] readSubBlocks() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int size = readByte(); size > 0; size = readByte()) {
            if (pos + size > data.length) {
                throw new IOException("GIF file ends early");
            }
            out.write(data, pos, size);
            pos += size;
        }
        return out.toByteArray();
    }

    /** Row of the image for each decoded row: interlaced images come in four passes. */
    private static int[] rowOrder(int rows, boolean interlaced) {
        // Ten interlaced rows come in the order 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
        int[] order = new int[rows];
        int n = 0;
        if (!interlaced) {
            for (; n < rows; n++) {
                order[n] = n;
            }
            return order;
        }
        int[][] passes = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};
        for (int[] pass : passes) {
            for (int row = pass[0]; row < rows; row += pass[1]) {
                order[n++] = row;
            }
        }
        return order;
    }

    static int[] decodeLzw(byte[] in, int minCodeSize, int pixelCount) {
        int[] out = new int[pixelCount];
        // minCodeSize 2 gives clear 4, end 5, first free entry 6 and 3-bit codes.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear && i < 4096; i++) {
            suffix[i] = (byte) i;
        }
        int datum = 0;
        int bits = 0;
        int p = 0;
        int op = 0;
        int old = -1;
        int first = 0;
        while (op < pixelCount) {
            // Codes are packed low bit first. Running out of data returns what has been decoded so
            // far, with the rest left 0.
            while (bits < codeSize) {
                if (p >= in.length) {
                    return out;
                }
                datum |= (in[p++] & 0xFF) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            // An end code, or a code beyond the next free entry, stops decoding. Pixels not yet
            // written stay 0.
            if (code == end || code > next) {
                break;
            }
            // The first code after a clear is a literal and is written straight out.
            if (old == -1) {
                out[op++] = suffix[code] & 0xFF;
                old = code;
                first = code;
                continue;
            }
            int current = code;
            int sp = 0;
            // A code equal to next is not in the table yet. It stands for the previous string plus
            // that string's own first byte.
            if (code == next) {
                stack[sp++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[sp++] = (byte) first;
            // Once 4096 entries exist, the table stops growing until the next clear.
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                // The code width grows when next reaches the limit, never beyond 12. For example,
                // 3-bit codes become 4-bit at next = 8.
                if (next >= (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = current;
            while (sp > 0 && op < pixelCount) {
                out[op++] = stack[--sp] & 0xFF;
            }
        }
        return out;
    }
}
