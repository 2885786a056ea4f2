/*
 * Encodes CBOR items into a buffer whose capacity is fixed at construction and never grows,
 * appending each at size. Every write goes through appendByte or append, which check capacity
 * first and throw IllegalStateException when it would be exceeded. Running a CborSizer over the
 * same calls gives a matching capacity. Output is taken with either toByteArray form, and both
 * copy only the first size bytes.
 */
package com.github.tallanex.warden.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes definite-length CBOR maps, arrays, integers, text strings, byte
 * strings and booleans into a fixed-capacity buffer.
 *
 * <p>Single-threaded. Lengths use the canonical shortest encoding
 * (major type argument widths 0, 1, 2, 4, and 8).
 */
public final class CborWriter implements CborSink {
    private static final int MAJOR_UNSIGNED = 0;
    private static final int MAJOR_BYTE_STRING = 2;
    private static final int MAJOR_TEXT_STRING = 3;
    private static final int MAJOR_ARRAY = 4;
    private static final int MAJOR_MAP = 5;

    private static final int ARG_UINT8 = 24;
    private static final int ARG_UINT16 = 25;
    private static final int ARG_UINT32 = 26;
    private static final int ARG_UINT64 = 27;

    private static final int SIMPLE_FALSE = 244;
    private static final int SIMPLE_TRUE = 245;

    /**
     * Only the first size bytes are output, and the rest is unused capacity.
     */
    private final byte[] buffer;
    private int size;

    public CborWriter(int capacity) {
        this.buffer = new byte[capacity];
    }

    @Override
    public CborWriter writeMapHeader(int entries) {
        return writeTypeAndLength(MAJOR_MAP, entries);
    }

    @Override
    public CborWriter writeArrayHeader(int elements) {
        return writeTypeAndLength(MAJOR_ARRAY, elements);
    }

    @Override
    public CborWriter writeUnsigned(long value) {
        return writeTypeAndLength(MAJOR_UNSIGNED, value);
    }

    @Override
    public CborWriter writeText(String value) {
        // Encoding first gives the UTF-8 byte count, which the header must carry instead of the
        // char count.
        var bytes = value.getBytes(StandardCharsets.UTF_8);
        writeTypeAndLength(MAJOR_TEXT_STRING, bytes.length);
        append(bytes);
        return this;
    }

    @Override
    public CborWriter writeBytes(byte[] value) {
        writeTypeAndLength(MAJOR_BYTE_STRING, value.length);
        append(value);
        return this;
    }

    @Override
    public CborWriter writeBool(boolean value) {
        // A boolean is a whole simple-value item, 0xF5 or 0xF4, with no separate header.
        appendByte(value ? SIMPLE_TRUE : SIMPLE_FALSE);
        return this;
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Returns a trimmed copy, so later writes do not change it.
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, size);
    }

    /** Copies the written bytes into {@code destination} starting at {@code offset}. */
    public int toByteArray(byte[] destination, int offset) {
        System.arraycopy(buffer, 0, destination, offset, size);
        // Returns the index just past the copied bytes, ready for the caller's next write;
        // System.arraycopy throws if the range does not fit.
        return offset + size;
    }

    private CborWriter writeTypeAndLength(int majorType, long length) {
        int major = majorType << 5;
        // Chooses the shortest width; for example, 500 is at least 0x100 but below 0x10000, so it
        // becomes major | 25 followed by 0x01 0xF4, most significant byte first.
        if (length < ARG_UINT8) {
            appendByte(major | (int) length);
        } else if (length < 0x100) {
            appendByte(major | ARG_UINT8);
            appendByte((int) length);
        } else if (length < 0x10000) {
            appendByte(major | ARG_UINT16);
            appendByte((int) (length >>> 8));
            appendByte((int) length);
        } else if (length < 0x1_0000_0000L) {
            appendByte(major | ARG_UINT32);
            appendByte((int) (length >>> 24));
            appendByte((int) (length >>> 16));
            appendByte((int) (length >>> 8));
            appendByte((int) length);
        } else {
            appendByte(major | ARG_UINT64);
            for (int shift = 56; shift >= 0; shift -= 8) {
                appendByte((int) (length >>> shift));
            }
        }
        return this;
    }

    private void appendByte(int b) {
        // Because capacity is checked per byte, a failure partway through a header leaves the
        // earlier header bytes written and counted in size.
        ensureCapacity(1);
        buffer[size++] = (byte) b;
    }

    private void append(byte[] bytes) {
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, buffer, size, bytes.length);
        size += bytes.length;
    }

    private void ensureCapacity(int extra) {
        if (size + extra > buffer.length) {
            throw new IllegalStateException("CborWriter capacity " + buffer.length + " exceeded");
        }
    }
}
