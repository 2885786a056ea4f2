package com.github.tallanex.warden.webauthn;

import com.github.tallanex.warden.util.JsonSizer;
import com.github.tallanex.warden.util.JsonWriter;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ClientDataTest {
    @Test
    void buildsTheDocumentedJsonWithEscapedOriginAndUrlSafeChallenge() {
        // 0xFB 0xFF encodes as "-_8" in base64url ("+/8" in standard base64).
        var json = ClientData.build(new byte[] {(byte) 0xFB, (byte) 0xFF}, "https://bücher.example/\"a\"\\\n");
        var expected = "{\"type\":\"webauthn.get\",\"challenge\":\"-_8\","
                + "\"origin\":\"https://bücher.example/\\\"a\\\"\\\\\\n\",\"crossOrigin\":false}";
        assertArrayEquals(expected.getBytes(StandardCharsets.UTF_8), json);
    }

    @Test
    void writerFillsExactlyWhatTheSizerCounts() {
        var sizer = new JsonSizer();
        emit(sizer);
        var writer = new JsonWriter(sizer.size());
        emit(writer);
        assertEquals(sizer.size(), writer.toByteArray().length);
        var prefix = "{\"a\":[1,-20,2.5,true,null,\"\\u0001\\t\"],\"o\":{\"x\":\"é€😀\"},\"z\":\""
                .getBytes(StandardCharsets.UTF_8);
        // An unpaired surrogate is written as its own 3-byte sequence.
        var expected = Arrays.copyOf(prefix, prefix.length + 5);
        System.arraycopy(new byte[] {(byte) 0xED, (byte) 0xA0, (byte) 0x80, '"', '}'}, 0, expected, prefix.length, 5);
        assertArrayEquals(expected, writer.toByteArray());

        var tooSmall = new JsonWriter(sizer.size() - 1);
        assertThrows(IllegalStateException.class, () -> emit(tooSmall));
    }

    private static void emit(com.github.tallanex.warden.util.JsonSink json) {
        json.beginObject()
                .beginArray("a").value(1).value(-20).value(2.5).value(true).nullValue().value("\u0001\t").endArray()
                .beginObject("o").field("x", "é€😀").endObject()
                .field("z", "\uD800")
            .endObject();
    }
}
