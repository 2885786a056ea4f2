package com.github.tallanex.warden.util;

/**
 * The subset of CBOR encoding operations, implemented by {@link CborWriter}
 * and {@link CborSizer}.
 */
public interface CborSink {
    CborSink writeMapHeader(int entries);

    CborSink writeArrayHeader(int elements);

    CborSink writeUnsigned(long value);

    CborSink writeText(String value);

    CborSink writeBytes(byte[] value);

    CborSink writeBool(boolean value);

    /**
     * Bytes written so far, or counted so far for a sizer.
     */
    int size();
}
