/*
 * Adds up, without writing anything, the bytes a CborWriter produces for the same sequence of
 * CborSink calls, so size can serve as that writer's capacity. Each call adds a header width from
 * headerSize plus, for strings, the payload length.
 */
package com.github.tallanex.warden.util;

/**
 * Calculates the exact CBOR output size without allocating a buffer.
 *
 * <p>The arithmetic mirrors {@link CborWriter}: CBOR stores all lengths in the
 * canonical shortest unsigned form. Text lengths are encoded and measured as
 * UTF-8, while byte strings use their array length.
 */
public final class CborSizer implements CborSink {
    private int size;

    @Override
    public CborSizer writeMapHeader(int entries) {
        size += headerSize(entries);
        return this;
    }

    @Override
    public CborSizer writeArrayHeader(int elements) {
        size += headerSize(elements);
        return this;
    }

    @Override
    public CborSizer writeUnsigned(long value) {
        size += headerSize(value);
        return this;
    }

    @Override
    public CborSizer writeText(String value) {
        int length = utf8Length(value);
        size += headerSize(length) + length;
        return this;
    }

    @Override
    public CborSizer writeBytes(byte[] value) {
        size += headerSize(value.length) + value.length;
        return this;
    }

    @Override
    public CborSizer writeBool(boolean value) {
        size++;
        return this;
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Uses the same thresholds as CborWriter.writeTypeAndLength, for example 300 needs 3 bytes and
     * 70000 needs 5.
     */
    private static int headerSize(long length) {
        if (length < 24) {
            return 1;
        }
        if (length < 0x100) {
            return 2;
        }
        if (length < 0x1_0000) {
            return 3;
        }
        if (length < 0x1_0000_0000L) {
            return 5;
        }
        return 9;
    }

    /**
     * Counts 1 byte below 0x80, 2 below 0x800, 4 for a high surrogate followed by a low one
     * (consumed as a pair) and 3 for any other char; for example, "héllo" gives 6.
     */
    private static int utf8Length(String value) {
        int length = 0;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character < 0x80) {
                length++;
            } else if (character < 0x800) {
                length += 2;
            } else if (Character.isHighSurrogate(character)
                    && i + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(i + 1))) {
                length += 4;
                i++;
            } else {
                length += 3;
            }
        }
        return length;
    }
}
