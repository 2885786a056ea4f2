/*
 * Decodes CBOR items one after another from a byte array, using a single cursor, position, that
 * only moves forward; each read consumes one header or one whole item and leaves the cursor on the
 * next. Typed reads go through readArgument, which checks the major type in the top three bits of
 * the initial byte. It then calls argument, which decodes the low five bits into an inline value
 * or a 1-, 2-, 4- or 8-byte big-endian number. Array and map headers return only a count, so the
 * caller must then read or skipValue that many items, or that many key-value pairs for a map.
 */
package com.github.tallanex.warden.util;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads definite-length CBOR maps, arrays, integers, text strings, byte
 * strings and booleans, mirroring {@link CborWriter}.
 *
 * <p>Single-threaded. Malformed data may throw {@link IllegalArgumentException}
 * or {@link IndexOutOfBoundsException}.
 */
public final class CborReader {
    /**
     * Big-endian views that read a short, int or long at any byte offset; argument masks the
     * signed results back to unsigned.
     */
    private static final VarHandle SHORT_BE = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle INT_BE = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle LONG_BE = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.BIG_ENDIAN);

    private static final int MAJOR_UNSIGNED = 0;
    private static final int MAJOR_NEGATIVE = 1;
    private static final int MAJOR_BYTE_STRING = 2;
    private static final int MAJOR_TEXT_STRING = 3;
    private static final int MAJOR_ARRAY = 4;
    private static final int MAJOR_MAP = 5;
    private static final int MAJOR_SIMPLE = 7;

    private static final int ARG_UINT8 = 24;
    private static final int ARG_UINT16 = 25;
    private static final int ARG_UINT32 = 26;
    private static final int ARG_UINT64 = 27;

    /**
     * These are complete one-byte items: major type 7 with additional values 20 and 21, so no
     * argument bytes follow.
     */
    private static final int SIMPLE_FALSE = 244;
    private static final int SIMPLE_TRUE = 245;

    private final byte[] data;
    private int position;

    public CborReader(byte[] data) {
        this(data, 0);
    }

    public CborReader(byte[] data, int offset) {
        this.data = data;
        this.position = offset;
    }

    public int readMapHeader() {
        return (int) readArgument(MAJOR_MAP, "map");
    }

    public int readArrayHeader() {
        return (int) readArgument(MAJOR_ARRAY, "array");
    }

    public long readUnsigned() {
        return readArgument(MAJOR_UNSIGNED, "unsigned integer");
    }

    public String readTextString() {
        var length = (int) readArgument(MAJOR_TEXT_STRING, "text string");
        // By now position is past the length bytes; it moves past the payload only after the
        // String has been decoded from it.
        var text = new String(data, position, length, StandardCharsets.UTF_8);
        position += length;
        return text;
    }

    public byte[] readByteString() {
        var length = (int) readArgument(MAJOR_BYTE_STRING, "byte string");
        var bytes = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return bytes;
    }

    public boolean readBoolean() {
        // The initial byte is read directly rather than through readArgument, because false and
        // true carry no argument; any other byte throws with the cursor already advanced.
        int initial = data[position++] & 0xFF;
        return switch (initial) {
            case SIMPLE_FALSE -> false;
            case SIMPLE_TRUE -> true;
            default -> throw new IllegalArgumentException("expected a CBOR boolean but found 0x" + Integer.toHexString(initial));
        };
    }

    /** Skips one complete data item of any supported type. */
    public void skipValue() {
        int initial = data[position++] & 0xFF;
        int majorType = initial >> 5;
        int additional = initial & 0x1F;
        switch (majorType) {
            // For simple values, argument still consumes trailing bytes: one for additional 24,
            // and 2, 4 or 8 for 25 to 27, but none for false and true.
            case MAJOR_UNSIGNED, MAJOR_NEGATIVE, MAJOR_SIMPLE -> argument(additional);
            case MAJOR_BYTE_STRING, MAJOR_TEXT_STRING -> {
                // The length is read first: argument moves position past any length bytes.
                var length = (int) argument(additional);
                position += length;
            }
            case MAJOR_ARRAY -> {
                var count = argument(additional);
                // Recursion depth follows the nesting depth of the data.
                for (long i = 0; i < count; i++) {
                    skipValue();
                }
            }
            case MAJOR_MAP -> {
                var count = argument(additional);
                for (long i = 0; i < count; i++) {
                    skipValue();
                    skipValue();
                }
            }
            // Major type 6 lands here, and additional values 28 to 31 throw inside argument.
            default -> throw new IllegalArgumentException("cannot skip CBOR major type " + majorType);
        }
    }

    private long readArgument(int expectedMajorType, String description) {
        // The cursor advances before the type check, so a mismatch leaves it one byte further on.
        int initial = data[position++] & 0xFF;
        int majorType = initial >> 5;
        if (majorType != expectedMajorType) {
            throw new IllegalArgumentException("expected a CBOR " + description + " but found major type " + majorType);
        }
        // For example, bytes 0x78 0x05 give major type 3 with additional 24, so the next byte, 5,
        // is returned as the text length.
        return argument(initial & 0x1F);
    }

    private long argument(int additional) {
        // Values 0 to 23 are the argument itself and consume no further bytes.
        if (additional < ARG_UINT8) {
            return additional;
        }
        return switch (additional) {
            case ARG_UINT8 -> data[position++] & 0xFFL;
            case ARG_UINT16 -> {
                // The mask undoes sign extension: bytes 0xFF 0xFE read as the short -2 and become
                // 65534.
                long value = (short) SHORT_BE.get(data, position) & 0xFFFFL;
                position += 2;
                yield value;
            }
            case ARG_UINT32 -> {
                long value = (int) INT_BE.get(data, position) & 0xFFFFFFFFL;
                position += 4;
                yield value;
            }
            case ARG_UINT64 -> {
                long value = (long) LONG_BE.get(data, position);
                position += 8;
                yield value;
            }
            default -> throw new IllegalArgumentException("unsupported CBOR argument encoding " + additional);
        };
    }
}
