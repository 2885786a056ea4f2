/*
 * Builds JSON text byte by byte into one array sized at construction that never grows; each byte
 * appended checks the space left and throws once it is full. Every value, name and opening bracket
 * passes through beforeValue or name. These decide whether a comma goes first, using a bit mask
 * with one bit per depth and the afterName flag. open and closeScope move the depth up and down,
 * and open clears the new scope's bit so a fresh object or array starts without a comma. Strings
 * are escaped and UTF-8 encoded by hand, and the finished bytes are read with toByteArray or
 * toString.
 */
package com.github.tallanex.warden.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes JSON as UTF-8 into a fixed-capacity buffer, the writing twin of {@link JsonSizer}: the
 * same calls write exactly the bytes that the sizer counted.
 *
 * <p>Single-threaded. Writing past capacity throws {@link IllegalStateException}.
 */
public final class JsonWriter implements JsonSink {
    private static final byte[] HEX = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private final byte[] buffer;
    /**
     * Bytes written so far, which is also the index of the next free slot.
     */
    private int size;
    /**
     * Bit d set means the scope at depth d already holds an element, so the next one needs a
     * comma. Bit 0 is the top level.
     */
    private long nonemptyMask;
    /**
     * 0 at the top level and at most 63, so each level has its own bit in the 64-bit mask.
     */
    private int depth;
    /**
     * Set by name so the following value adds no comma of its own.
     */
    private boolean afterName;

    /**
     * A negative capacity fails here with NegativeArraySizeException, and zero capacity makes the
     * first append throw.
     */
    public JsonWriter(int capacity) {
        this.buffer = new byte[capacity];
    }

    @Override
    public JsonWriter beginObject() {
        return open('{');
    }

    @Override
    public JsonWriter beginObject(String name) {
        return name(name).open('{');
    }

    @Override
    public JsonWriter endObject() {
        return closeScope('}');
    }

    @Override
    public JsonWriter beginArray() {
        return open('[');
    }

    @Override
    public JsonWriter beginArray(String name) {
        return name(name).open('[');
    }

    @Override
    public JsonWriter endArray() {
        return closeScope(']');
    }

    @Override
    public JsonWriter name(String name) {
        // The name writes the comma itself, reading the current scope's bit, and leaves the bit
        // for the following value to set. For example, after {"a":1 the bit is set, so name("b")
        // writes ,"b":.
        if (!afterName && (nonemptyMask >>> depth & 1) != 0) {
            appendByte(',');
        }
        appendString(name);
        appendByte(':');
        afterName = true;
        return this;
    }

    @Override
    public JsonWriter value(String value) {
        // A null string is written as the literal null, not as a quoted string.
        if (value == null) {
            return nullValue();
        }
        beforeValue();
        appendString(value);
        return this;
    }

    @Override
    public JsonWriter value(boolean value) {
        beforeValue();
        appendAscii(value ? "true" : "false");
        return this;
    }

    @Override
    public JsonWriter value(long value) {
        beforeValue();
        appendAscii(Long.toString(value));
        return this;
    }

    @Override
    public JsonWriter value(double value) {
        // NaN and the infinities have no JSON form, so they are rejected before any byte is
        // written.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("JSON cannot represent the non-finite number " + value);
        }
        beforeValue();
        appendAscii(Double.toString(value));
        return this;
    }

    @Override
    public JsonWriter nullValue() {
        beforeValue();
        appendAscii("null");
        return this;
    }

    @Override
    public JsonWriter field(String name, String value) {
        return name(name).value(value);
    }

    @Override
    public JsonWriter field(String name, boolean value) {
        return name(name).value(value);
    }

    @Override
    public JsonWriter field(String name, long value) {
        return name(name).value(value);
    }

    @Override
    public JsonWriter field(String name, double value) {
        return name(name).value(value);
    }

    @Override
    public int size() {
        return size;
    }

    public byte[] toByteArray() {
        // Returns a copy trimmed to size; the internal buffer is not handed out.
        return Arrays.copyOf(buffer, size);
    }

    @Override
    public String toString() {
        return new String(buffer, 0, size, StandardCharsets.UTF_8);
    }

    private JsonWriter open(char bracket) {
        beforeValue();
        // Checked before incrementing so depth never passes 63. In Java, 1L << 64 wraps to bit 0,
        // which would clobber the top-level bit.
        if (depth == 63) {
            throw new IllegalStateException("nesting deeper than 63 levels");
        }
        depth++;
        // Clears any bit left by an earlier scope at this depth, so [[1],[2]] writes no comma
        // before 2.
        nonemptyMask &= ~(1L << depth);
        appendByte(bracket);
        return this;
    }

    private JsonWriter closeScope(char bracket) {
        // Closing needs no comma logic, because beforeValue set the parent's bit when this scope
        // opened.
        depth--;
        appendByte(bracket);
        return this;
    }

    private void beforeValue() {
        if (afterName) {
            afterName = false;
            nonemptyMask |= 1L << depth;
            return;
        }
        long bit = 1L << depth;
        if ((nonemptyMask & bit) == 0) {
            nonemptyMask |= bit;
        } else if (depth > 0) {
            appendByte(',');
        }
    }

    /**
     * Quotes and escapes {@code value}, encoding it as UTF-8; an unpaired surrogate is written as
     * its own 3-byte sequence, as {@link JsonSizer} counts it.
     */
    private void appendString(String value) {
        appendByte('"');
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char character = value.charAt(i);
            // One byte below 0x80, which may need escaping. Below 0x800 it is two bytes: é,
            // U+00E9, gives 0xC3 0xA9.
            if (character < 0x80) {
                appendAsciiChar(character);
            } else if (character < 0x800) {
                appendByte(0xC0 | character >> 6);
                appendByte(0x80 | character & 0x3F);
            } else if (Character.isHighSurrogate(character)
                    && i + 1 < length
                    && Character.isLowSurrogate(value.charAt(i + 1))) {
                // Consumes the low surrogate too; for example, U+1F600 is written as F0 9F 98 80.
                int codePoint = Character.toCodePoint(character, value.charAt(++i));
                appendByte(0xF0 | codePoint >> 18);
                appendByte(0x80 | codePoint >> 12 & 0x3F);
                appendByte(0x80 | codePoint >> 6 & 0x3F);
                appendByte(0x80 | codePoint & 0x3F);
            } else {
                // Covers U+0800 to U+FFFF; for example, €, U+20AC, gives 0xE2 0x82 0xAC.
                appendByte(0xE0 | character >> 12);
                appendByte(0x80 | character >> 6 & 0x3F);
                appendByte(0x80 | character & 0x3F);
            }
        }
        appendByte('"');
    }

    private void appendAsciiChar(char character) {
        switch (character) {
            case '"' -> appendAscii("\\\"");
            case '\\' -> appendAscii("\\\\");
            case '\b' -> appendAscii("\\b");
            case '\f' -> appendAscii("\\f");
            case '\n' -> appendAscii("\\n");
            case '\r' -> appendAscii("\\r");
            case '\t' -> appendAscii("\\t");
            default -> {
                if (character < 0x20) {
                    appendAscii("\\u00");
                    appendByte(HEX[character >> 4]);
                    appendByte(HEX[character & 0xF]);
                } else {
                    appendByte(character);
                }
            }
        }
    }

    private void appendAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            appendByte(text.charAt(i));
        }
    }

    private void appendByte(int b) {
        // An overflow throws after writing as many bytes as fit, leaving a partial document in the
        // buffer.
        if (size == buffer.length) {
            throw new IllegalStateException("JsonWriter capacity " + buffer.length + " exceeded");
        }
        buffer[size++] = (byte) b;
    }
}
