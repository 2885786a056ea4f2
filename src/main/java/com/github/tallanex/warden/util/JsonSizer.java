/*
 * Predicts the byte length of the JSON text described by a sequence of JsonSink calls by adding
 * what each call contributes. Commas are the only part that depends on state, so nonemptyMask and
 * afterName track it. Calls must be properly nested, since closeScope only decrements depth.
 */
package com.github.tallanex.warden.util;

/**
 * Calculates the exact JSON output size without allocating a buffer.
 *
 * <p>Integer lengths are derived without JDK decimal formatting; double lengths
 * use {@link Double#toString(double)}. String lengths count UTF-8 bytes
 * including escapes and the opening and closing quotes.
 */
public final class JsonSizer implements JsonSink {
    /**
     * Holds the extra bytes an escaped ASCII char costs beyond its own byte: 5 for a control char
     * written as a six-char backslash-u escape, and 1 for the two-char escapes, which overwrite
     * that 5.
     */
    private static final byte[] EXTRA = new byte[0x80];
    private static final long[] POW10 = new long[19];

    private int size;
    /**
     * Bit d is set once scope d holds an element; for example, {"a":1,"b":true} sizes to 16, and
     * the comma before "b" is counted because the first value set bit 1.
     */
    private long nonemptyMask;
    private int depth;
    private boolean afterName;

    static {
        for (int c = 0; c < 0x20; c++) {
            EXTRA[c] = 5;
        }
        EXTRA['"'] = 1;
        EXTRA['\\'] = 1;
        EXTRA['\b'] = 1;
        EXTRA['\f'] = 1;
        EXTRA['\n'] = 1;
        EXTRA['\r'] = 1;
        EXTRA['\t'] = 1;
        long power = 1;
        for (int i = 0; i < POW10.length; i++) {
            POW10[i] = power;
            power *= 10;
        }
    }

    @Override
    public JsonSizer beginObject() {
        return open();
    }

    @Override
    public JsonSizer beginObject(String name) {
        return name(name).open();
    }

    @Override
    public JsonSizer endObject() {
        return closeScope();
    }

    @Override
    public JsonSizer beginArray() {
        return open();
    }

    @Override
    public JsonSizer beginArray(String name) {
        return name(name).open();
    }

    @Override
    public JsonSizer endArray() {
        return closeScope();
    }

    @Override
    public JsonSizer name(String name) {
        // The comma is counted here when the scope already has a member; the value that follows
        // adds none because beforeValue sees afterName.
        if (!afterName && (nonemptyMask >>> depth & 1) != 0) {
            size++;
        }
        // The extra 1 is the colon, so name("id") adds 5.
        size += stringLength(name) + 1;
        afterName = true;
        return this;
    }

    @Override
    public JsonSizer value(String value) {
        if (value == null) {
            return nullValue();
        }
        beforeValue();
        size += stringLength(value);
        return this;
    }

    @Override
    public JsonSizer value(boolean value) {
        beforeValue();
        size += value ? 4 : 5;
        return this;
    }

    @Override
    public JsonSizer value(long value) {
        beforeValue();
        size += longLength(value);
        return this;
    }

    @Override
    public JsonSizer value(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("JSON cannot represent the non-finite number " + value);
        }
        beforeValue();
        size += Double.toString(value).length();
        return this;
    }

    @Override
    public JsonSizer nullValue() {
        beforeValue();
        size += 4;
        return this;
    }

    @Override
    public JsonSizer field(String name, String value) {
        return name(name).value(value);
    }

    @Override
    public JsonSizer field(String name, boolean value) {
        return name(name).value(value);
    }

    @Override
    public JsonSizer field(String name, long value) {
        return name(name).value(value);
    }

    @Override
    public JsonSizer field(String name, double value) {
        return name(name).value(value);
    }

    @Override
    public int size() {
        return size;
    }

    private JsonSizer open() {
        beforeValue();
        if (depth == 63) {
            throw new IllegalStateException("nesting deeper than 63 levels");
        }
        depth++;
        // This clears a bit left by an earlier sibling scope at this depth, so the new scope
        // starts empty.
        nonemptyMask &= ~(1L << depth);
        size++;
        return this;
    }

    private JsonSizer closeScope() {
        depth--;
        size++;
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
            size++;
        }
    }

    private static int stringLength(String value) {
        int length = value.length();
        // Starts at one byte per char plus two quotes, then adds the difference: 1 for a two-byte
        // char, 2 for a three-byte char, and 2 across a surrogate pair that becomes four bytes.
        int encoded = length + 2;
        for (int i = 0; i < length; i++) {
            char character = value.charAt(i);
            if (character < 0x80) {
                encoded += EXTRA[character];
            } else if (character < 0x800) {
                encoded++;
            } else if (Character.isHighSurrogate(character)
                    && i + 1 < length
                    && Character.isLowSurrogate(value.charAt(i + 1))) {
                i++;
                encoded += 2;
            } else {
                encoded += 2;
            }
        }
        return encoded;
    }

    private static int longLength(long value) {
        // Negating Long.MIN_VALUE would overflow, so its 20 characters, sign included, are
        // returned directly.
        if (value == Long.MIN_VALUE) {
            return 20;
        }
        int sign = 0;
        if (value < 0) {
            sign = 1;
            value = -value;
        }
        if (value == 0) {
            return 1;
        }
        // 1233/4096 approximates log10(2), so guess is the digit count or one short; for example,
        // 100 has 7 bits, 7*1233>>>12 is 2, and 100 >= POW10[2] makes it 3.
        int guess = ((64 - Long.numberOfLeadingZeros(value)) * 1233) >>> 12;
        return sign + guess + (value >= POW10[guess] ? 1 : 0);
    }
}
