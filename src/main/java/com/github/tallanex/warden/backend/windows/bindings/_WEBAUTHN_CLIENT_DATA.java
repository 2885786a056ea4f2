package com.github.tallanex.warden.backend.windows.bindings;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout.OfInt;
import java.util.function.Consumer;

import static java.lang.foreign.MemoryLayout.PathElement.groupElement;

/**
 * {@snippet lang=c :
 * struct _WEBAUTHN_CLIENT_DATA {
 *     DWORD dwVersion;
 *     DWORD cbClientDataJSON;
 *     PBYTE pbClientDataJSON;
 *     PCWSTR pwszHashAlgId;
 * }
 * }
*/
public class _WEBAUTHN_CLIENT_DATA {

    _WEBAUTHN_CLIENT_DATA() {
        // Should not be called directly
    }

    /**
     * Offsets: dwVersion 0, cbClientDataJSON 4, pbClientDataJSON 8, pwszHashAlgId 16, for 24 bytes
     * in all. The two 4-byte fields fill the first 8 bytes, so both pointers land aligned without
     * padding. Adding or removing a 4-byte field ahead of them would need a padding layout, or
     * structLayout throws.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        WebAuthn.C_LONG.withName("dwVersion"),
        WebAuthn.C_LONG.withName("cbClientDataJSON"),
        WebAuthn.C_POINTER.withName("pbClientDataJSON"),
        WebAuthn.C_POINTER.withName("pwszHashAlgId")
    ).withName("_WEBAUTHN_CLIENT_DATA");

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final OfInt dwVersion$LAYOUT = (OfInt)$LAYOUT.select(groupElement("dwVersion"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD dwVersion
     * }
     */
    public static final OfInt dwVersion$layout() {
        return dwVersion$LAYOUT;
    }

    private static final long dwVersion$OFFSET = $LAYOUT.byteOffset(groupElement("dwVersion"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD dwVersion
     * }
     */
    public static final long dwVersion$offset() {
        return dwVersion$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD dwVersion
     * }
     */
    public static int dwVersion(MemorySegment struct) {
        return struct.get(dwVersion$LAYOUT, dwVersion$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD dwVersion
     * }
     */
    public static void dwVersion(MemorySegment struct, int fieldValue) {
        struct.set(dwVersion$LAYOUT, dwVersion$OFFSET, fieldValue);
    }

    private static final OfInt cbClientDataJSON$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbClientDataJSON"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cbClientDataJSON
     * }
     */
    public static final OfInt cbClientDataJSON$layout() {
        return cbClientDataJSON$LAYOUT;
    }

    private static final long cbClientDataJSON$OFFSET = $LAYOUT.byteOffset(groupElement("cbClientDataJSON"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cbClientDataJSON
     * }
     */
    public static final long cbClientDataJSON$offset() {
        return cbClientDataJSON$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cbClientDataJSON
     * }
     */
    public static int cbClientDataJSON(MemorySegment struct) {
        // Byte length of the buffer at pbClientDataJSON. It is unsigned, so a value above
        // Integer.MAX_VALUE reads negative; widen it with Integer.toUnsignedLong.
        return struct.get(cbClientDataJSON$LAYOUT, cbClientDataJSON$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cbClientDataJSON
     * }
     */
    public static void cbClientDataJSON(MemorySegment struct, int fieldValue) {
        struct.set(cbClientDataJSON$LAYOUT, cbClientDataJSON$OFFSET, fieldValue);
    }

    private static final AddressLayout pbClientDataJSON$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbClientDataJSON"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PBYTE pbClientDataJSON
     * }
     */
    public static final AddressLayout pbClientDataJSON$layout() {
        return pbClientDataJSON$LAYOUT;
    }

    private static final long pbClientDataJSON$OFFSET = $LAYOUT.byteOffset(groupElement("pbClientDataJSON"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PBYTE pbClientDataJSON
     * }
     */
    public static final long pbClientDataJSON$offset() {
        return pbClientDataJSON$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PBYTE pbClientDataJSON
     * }
     */
    public static MemorySegment pbClientDataJSON(MemorySegment struct) {
        // The address alone carries no length. Reinterpret it to cbClientDataJSON bytes before
        // copying the JSON out, or the read throws IndexOutOfBoundsException.
        return struct.get(pbClientDataJSON$LAYOUT, pbClientDataJSON$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PBYTE pbClientDataJSON
     * }
     */
    public static void pbClientDataJSON(MemorySegment struct, MemorySegment fieldValue) {
        // Only the address is stored. The buffer must outlive any native call that reads this
        // struct, and cbClientDataJSON must be set to its byte length.
        struct.set(pbClientDataJSON$LAYOUT, pbClientDataJSON$OFFSET, fieldValue);
    }

    private static final AddressLayout pwszHashAlgId$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pwszHashAlgId"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PCWSTR pwszHashAlgId
     * }
     */
    public static final AddressLayout pwszHashAlgId$layout() {
        return pwszHashAlgId$LAYOUT;
    }

    private static final long pwszHashAlgId$OFFSET = $LAYOUT.byteOffset(groupElement("pwszHashAlgId"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PCWSTR pwszHashAlgId
     * }
     */
    public static final long pwszHashAlgId$offset() {
        return pwszHashAlgId$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PCWSTR pwszHashAlgId
     * }
     */
    public static MemorySegment pwszHashAlgId(MemorySegment struct) {
        // Address of a NUL-terminated UTF-16 string. Reinterpret it before reading, for example
        // with getString(0, StandardCharsets.UTF_16LE).
        return struct.get(pwszHashAlgId$LAYOUT, pwszHashAlgId$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PCWSTR pwszHashAlgId
     * }
     */
    public static void pwszHashAlgId(MemorySegment struct, MemorySegment fieldValue) {
        // The string must be UTF-16 with a two-byte terminator, such as the one
        // Arena.allocateFrom(name, StandardCharsets.UTF_16LE) produces. It must stay allocated
        // while native code may read it.
        struct.set(pwszHashAlgId$LAYOUT, pwszHashAlgId$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // Elements are 24 bytes apart, so index 2 begins at byte 48. The slice runs to the end of
        // array.
        return array.asSlice(layout().byteSize() * index);
    }

    /**
     * The size (in bytes) of this struct
     */
    public static long sizeof() { return layout().byteSize(); }

    /**
     * Allocate a segment of size {@code layout().byteSize()} using {@code allocator}
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    /**
     * Allocate an array of size {@code elementCount} using {@code allocator}.
     * The returned segment has size {@code elementCount * layout().byteSize()}.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        // A negative elementCount, or one where elementCount * 24 overflows a long, throws
        // IllegalArgumentException.
        return allocator.allocate(MemoryLayout.sequenceLayout(elementCount, layout()));
    }

    /**
     * Reinterprets {@code addr} using target {@code arena} and {@code cleanup} (if any).
     * The returned segment has size {@code layout().byteSize()}
     */
    public static MemorySegment reinterpret(MemorySegment addr, Arena arena, Consumer<MemorySegment> cleanup) {
        return reinterpret(addr, 1, arena, cleanup);
    }

    /**
     * Reinterprets {@code addr} using target {@code arena} and {@code cleanup} (if any).
     * The returned segment has size {@code elementCount * layout().byteSize()}
     */
    public static MemorySegment reinterpret(MemorySegment addr, long elementCount, Arena arena, Consumer<MemorySegment> cleanup) {
        // reinterpret is restricted and needs native access enabled for the calling module. The
        // result is valid while arena is open, and cleanup, which may be null, runs when it
        // closes.
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }
}
