package com.example.pregen;

import java.io.ByteArrayOutputStream;

/**
 * Collects one chunk's compressed data behind room for its region-file frame: 4 bytes of length
 * (the data plus the compression byte) and 1 byte naming the compression.
 */
public class FramedChunkBuffer extends ByteArrayOutputStream {
    private final int versionId;

    public FramedChunkBuffer(int versionId) {
        super(8192);
        this.versionId = versionId;
        write(new byte[5], 0, 5);
    }

    /** The framed chunk, as a region file stores it. */
    public byte[] frame() {
        byte[] framed = toByteArray();
        int length = framed.length - 4;
        framed[0] = (byte) (length >>> 24);
        framed[1] = (byte) (length >>> 16);
        framed[2] = (byte) (length >>> 8);
        framed[3] = (byte) length;
        framed[4] = (byte) versionId;
        return framed;
    }
}
