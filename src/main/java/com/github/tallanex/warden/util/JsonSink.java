package com.github.tallanex.warden.util;

/**
 * The subset of JSON encoding operations, implemented by {@link JsonSizer}.
 *
 * <p>Write order determines key order. A non-finite {@code double} fails fast.
 */
public interface JsonSink {
    // Structure

    JsonSink beginObject();
    JsonSink beginObject(String name);
    JsonSink endObject();
    JsonSink beginArray();
    JsonSink beginArray(String name);
    JsonSink endArray();
    /**
     * Must be followed by exactly one value or begin call; the name and that value form one
     * member.
     */
    JsonSink name(String name);

    // Unnamed values (array elements)

    JsonSink value(String value);
    JsonSink value(boolean value);
    JsonSink value(long value);
    JsonSink value(double value);
    JsonSink nullValue();

    // Named values (object fields)

    JsonSink field(String name, String value);
    JsonSink field(String name, boolean value);
    JsonSink field(String name, long value);
    JsonSink field(String name, double value);

    /**
     * Bytes of output counted so far.
     */
    int size();
}
