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
 * {@snippet lang = c:
 * typedef struct _WEBAUTHN_ASSERTION {
 *     DWORD dwVersion;
 *     DWORD cbAuthenticatorData;
 *     PBYTE pbAuthenticatorData;
 *     DWORD cbSignature;
 *     PBYTE pbSignature;
 *     WEBAUTHN_CREDENTIAL Credential;
 *     DWORD cbUserId;
 *     PBYTE pbUserId;
 *     WEBAUTHN_EXTENSIONS Extensions;
 *     DWORD cbCredLargeBlob;
 *     PBYTE pbCredLargeBlob;
 *     DWORD dwCredLargeBlobStatus;
 *     PWEBAUTHN_HMAC_SECRET_SALT pHmacSecret;
 *     DWORD dwUsedTransport;
 *     DWORD cbUnsignedExtensionOutputs;
 *     PBYTE pbUnsignedExtensionOutputs;
 *     DWORD cbClientDataJSON;
 *     PBYTE pbClientDataJSON;
 *     DWORD cbAuthenticationResponseJSON;
 *     PBYTE pbAuthenticationResponseJSON;
 * } WEBAUTHN_ASSERTION, *PWEBAUTHN_ASSERTION;
 * }
 */
public class _WEBAUTHN_ASSERTION {

    /**
     * The class is only a holder for static accessors over a MemorySegment, and instances would
     * carry no state.
     */
    _WEBAUTHN_ASSERTION() {
        // Should not be called directly
    }

    /**
     * Member order and the explicit padding must match the C declaration exactly, because native
     * code reads each field at the offset this layout yields. With a 4-byte C_LONG and 8-byte,
     * 8-aligned pointers, the first offsets are: dwVersion 0, cbAuthenticatorData 4,
     * pbAuthenticatorData 8, cbSignature 16, 4 bytes of padding, pbSignature 24 and Credential 32.
     * Each 4-byte padding sits between a lone DWORD and the pointer after it. structLayout rejects
     * a member whose offset is not a multiple of its alignment, so dropping one makes class
     * initialization fail. Pairs of DWORDs, such as dwVersion with cbAuthenticatorData or
     * dwUsedTransport with cbUnsignedExtensionOutputs, already fill 8 bytes and need no padding.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        WebAuthn.C_LONG.withName("dwVersion"),
        WebAuthn.C_LONG.withName("cbAuthenticatorData"),
        WebAuthn.C_POINTER.withName("pbAuthenticatorData"),
        WebAuthn.C_LONG.withName("cbSignature"),
        MemoryLayout.paddingLayout(4),
        WebAuthn.C_POINTER.withName("pbSignature"),
        _WEBAUTHN_CREDENTIAL.layout().withName("Credential"),
        WebAuthn.C_LONG.withName("cbUserId"),
        MemoryLayout.paddingLayout(4),
        WebAuthn.C_POINTER.withName("pbUserId"),
        _WEBAUTHN_EXTENSIONS.layout().withName("Extensions"),
        WebAuthn.C_LONG.withName("cbCredLargeBlob"),
        MemoryLayout.paddingLayout(4),
        WebAuthn.C_POINTER.withName("pbCredLargeBlob"),
        WebAuthn.C_LONG.withName("dwCredLargeBlobStatus"),
        MemoryLayout.paddingLayout(4),
        WebAuthn.C_POINTER.withName("pHmacSecret"),
        WebAuthn.C_LONG.withName("dwUsedTransport"),
        WebAuthn.C_LONG.withName("cbUnsignedExtensionOutputs"),
        WebAuthn.C_POINTER.withName("pbUnsignedExtensionOutputs"),
        WebAuthn.C_LONG.withName("cbClientDataJSON"),
        MemoryLayout.paddingLayout(4),
        WebAuthn.C_POINTER.withName("pbClientDataJSON"),
        WebAuthn.C_LONG.withName("cbAuthenticationResponseJSON"),
        MemoryLayout.paddingLayout(4),
        WebAuthn.C_POINTER.withName("pbAuthenticationResponseJSON")
    ).withName("_WEBAUTHN_ASSERTION");

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        // The same immutable layout instance is returned on every call. Callers can embed it in
        // other layouts or compare against it without copying.
        return $LAYOUT;
    }

    /**
     * Every derived constant reads $LAYOUT during static initialization, so it must stay textually
     * below that declaration. Placed above it, the constant would see null and class loading would
     * fail. The string given to groupElement must equal a withName in $LAYOUT, and the cast must
     * match that member's layout kind, or initialization throws.
     */
    private static final OfInt dwVersion$LAYOUT = (OfInt)$LAYOUT.select(groupElement("dwVersion"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * DWORD dwVersion
     * }
     */
    public static final OfInt dwVersion$layout() {
        return dwVersion$LAYOUT;
    }

    /**
     * Offsets are resolved once from the layout by name, so accessors follow any change to
     * $LAYOUT. A number hard-coded elsewhere would not follow.
     */
    private static final long dwVersion$OFFSET = $LAYOUT.byteOffset(groupElement("dwVersion"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * DWORD dwVersion
     * }
     */
    public static final long dwVersion$offset() {
        return dwVersion$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * DWORD dwVersion
     * }
     */
    public static int dwVersion(MemorySegment struct) {
        // DWORD is unsigned but OfInt yields a signed int. A stored 0xFFFFFFFF reads back as -1,
        // and any value of 2^31 or more comes out negative. Apply Integer.toUnsignedLong before
        // comparing with or sizing by such a value.
        return struct.get(dwVersion$LAYOUT, dwVersion$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * DWORD dwVersion
     * }
     */
    public static void dwVersion(MemorySegment struct, int fieldValue) {
        // The int is stored as its bit pattern. To store a value above Integer.MAX_VALUE, pass the
        // cast of an unsigned long: 3000000000L becomes -1294967296 and reads back as 3000000000
        // through Integer.toUnsignedLong.
        struct.set(dwVersion$LAYOUT, dwVersion$OFFSET, fieldValue);
    }

    private static final OfInt cbAuthenticatorData$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbAuthenticatorData"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * DWORD cbAuthenticatorData
     * }
     */
    public static final OfInt cbAuthenticatorData$layout() {
        return cbAuthenticatorData$LAYOUT;
    }

    private static final long cbAuthenticatorData$OFFSET = $LAYOUT.byteOffset(groupElement("cbAuthenticatorData"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * DWORD cbAuthenticatorData
     * }
     */
    public static final long cbAuthenticatorData$offset() {
        return cbAuthenticatorData$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * DWORD cbAuthenticatorData
     * }
     */
    public static int cbAuthenticatorData(MemorySegment struct) {
        // This count is the byte length of the data at pbAuthenticatorData. A reader must take the
        // two from the same struct and never read past this many bytes from that pointer.
        return struct.get(cbAuthenticatorData$LAYOUT, cbAuthenticatorData$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * DWORD cbAuthenticatorData
     * }
     */
    public static void cbAuthenticatorData(MemorySegment struct, int fieldValue) {
        struct.set(cbAuthenticatorData$LAYOUT, cbAuthenticatorData$OFFSET, fieldValue);
    }

    private static final AddressLayout pbAuthenticatorData$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbAuthenticatorData"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * PBYTE pbAuthenticatorData
     * }
     */
    public static final AddressLayout pbAuthenticatorData$layout() {
        return pbAuthenticatorData$LAYOUT;
    }

    private static final long pbAuthenticatorData$OFFSET = $LAYOUT.byteOffset(groupElement("pbAuthenticatorData"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * PBYTE pbAuthenticatorData
     * }
     */
    public static final long pbAuthenticatorData$offset() {
        return pbAuthenticatorData$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * PBYTE pbAuthenticatorData
     * }
     */
    public static MemorySegment pbAuthenticatorData(MemorySegment struct) {
        // Only the address is read; the returned segment says nothing about how many bytes lie
        // behind it. That length is held in cbAuthenticatorData. Any reinterpret used to read the
        // data should take that count, converted as unsigned. A null pointer comes back as a
        // segment at address 0.
        return struct.get(pbAuthenticatorData$LAYOUT, pbAuthenticatorData$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * PBYTE pbAuthenticatorData
     * }
     */
    public static void pbAuthenticatorData(MemorySegment struct, MemorySegment fieldValue) {
        // Only the address is stored. The memory behind fieldValue must stay alive for as long as
        // native code may follow this pointer, and cbAuthenticatorData should be set to its
        // length. A heap segment has no native address and is rejected with
        // IllegalArgumentException.
        struct.set(pbAuthenticatorData$LAYOUT, pbAuthenticatorData$OFFSET, fieldValue);
    }

    private static final OfInt cbSignature$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbSignature"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * DWORD cbSignature
     * }
     */
    public static final OfInt cbSignature$layout() {
        return cbSignature$LAYOUT;
    }

    private static final long cbSignature$OFFSET = $LAYOUT.byteOffset(groupElement("cbSignature"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * DWORD cbSignature
     * }
     */
    public static final long cbSignature$offset() {
        return cbSignature$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * DWORD cbSignature
     * }
     */
    public static int cbSignature(MemorySegment struct) {
        return struct.get(cbSignature$LAYOUT, cbSignature$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * DWORD cbSignature
     * }
     */
    public static void cbSignature(MemorySegment struct, int fieldValue) {
        struct.set(cbSignature$LAYOUT, cbSignature$OFFSET, fieldValue);
    }

    private static final AddressLayout pbSignature$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbSignature"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * PBYTE pbSignature
     * }
     */
    public static final AddressLayout pbSignature$layout() {
        return pbSignature$LAYOUT;
    }

    private static final long pbSignature$OFFSET = $LAYOUT.byteOffset(groupElement("pbSignature"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * PBYTE pbSignature
     * }
     */
    public static final long pbSignature$offset() {
        return pbSignature$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * PBYTE pbSignature
     * }
     */
    public static MemorySegment pbSignature(MemorySegment struct) {
        return struct.get(pbSignature$LAYOUT, pbSignature$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * PBYTE pbSignature
     * }
     */
    public static void pbSignature(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pbSignature$LAYOUT, pbSignature$OFFSET, fieldValue);
    }

    /**
     * Credential and Extensions are nested structs stored inline, not pointers. That is why their
     * layouts are GroupLayouts and their accessors slice or copy bytes instead of reading a single
     * value.
     */
    private static final GroupLayout Credential$LAYOUT = (GroupLayout)$LAYOUT.select(groupElement("Credential"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * WEBAUTHN_CREDENTIAL Credential
     * }
     */
    public static final GroupLayout Credential$layout() {
        return Credential$LAYOUT;
    }

    private static final long Credential$OFFSET = $LAYOUT.byteOffset(groupElement("Credential"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * WEBAUTHN_CREDENTIAL Credential
     * }
     */
    public static final long Credential$offset() {
        return Credential$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * WEBAUTHN_CREDENTIAL Credential
     * }
     */
    public static MemorySegment Credential(MemorySegment struct) {
        // The result is a view into struct, not a copy. Writes through it change this struct, and
        // it is usable only while struct's memory is.
        return struct.asSlice(Credential$OFFSET, Credential$LAYOUT.byteSize());
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * WEBAUTHN_CREDENTIAL Credential
     * }
     */
    public static void Credential(MemorySegment struct, MemorySegment fieldValue) {
        // Exactly Credential$LAYOUT.byteSize() bytes are copied from the start of fieldValue. A
        // shorter source throws IndexOutOfBoundsException, and bytes beyond that size are ignored.
        MemorySegment.copy(fieldValue, 0L, struct, Credential$OFFSET, Credential$LAYOUT.byteSize());
    }

    private static final OfInt cbUserId$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbUserId"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * DWORD cbUserId
     * }
     */
    public static final OfInt cbUserId$layout() {
        return cbUserId$LAYOUT;
    }

    private static final long cbUserId$OFFSET = $LAYOUT.byteOffset(groupElement("cbUserId"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * DWORD cbUserId
     * }
     */
    public static final long cbUserId$offset() {
        return cbUserId$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * DWORD cbUserId
     * }
     */
    public static int cbUserId(MemorySegment struct) {
        return struct.get(cbUserId$LAYOUT, cbUserId$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * DWORD cbUserId
     * }
     */
    public static void cbUserId(MemorySegment struct, int fieldValue) {
        struct.set(cbUserId$LAYOUT, cbUserId$OFFSET, fieldValue);
    }

    private static final AddressLayout pbUserId$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbUserId"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * PBYTE pbUserId
     * }
     */
    public static final AddressLayout pbUserId$layout() {
        return pbUserId$LAYOUT;
    }

    private static final long pbUserId$OFFSET = $LAYOUT.byteOffset(groupElement("pbUserId"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * PBYTE pbUserId
     * }
     */
    public static final long pbUserId$offset() {
        return pbUserId$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * PBYTE pbUserId
     * }
     */
    public static MemorySegment pbUserId(MemorySegment struct) {
        return struct.get(pbUserId$LAYOUT, pbUserId$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * PBYTE pbUserId
     * }
     */
    public static void pbUserId(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pbUserId$LAYOUT, pbUserId$OFFSET, fieldValue);
    }

    private static final GroupLayout Extensions$LAYOUT = (GroupLayout)$LAYOUT.select(groupElement("Extensions"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * WEBAUTHN_EXTENSIONS Extensions
     * }
     */
    public static final GroupLayout Extensions$layout() {
        return Extensions$LAYOUT;
    }

    private static final long Extensions$OFFSET = $LAYOUT.byteOffset(groupElement("Extensions"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * WEBAUTHN_EXTENSIONS Extensions
     * }
     */
    public static final long Extensions$offset() {
        return Extensions$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * WEBAUTHN_EXTENSIONS Extensions
     * }
     */
    public static MemorySegment Extensions(MemorySegment struct) {
        // As with Credential, the returned slice shares memory with struct, so changes to it are
        // changes to this struct.
        return struct.asSlice(Extensions$OFFSET, Extensions$LAYOUT.byteSize());
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * WEBAUTHN_EXTENSIONS Extensions
     * }
     */
    public static void Extensions(MemorySegment struct, MemorySegment fieldValue) {
        // The source must hold at least Extensions$LAYOUT.byteSize() bytes, read from offset 0.
        // Only that many are copied.
        MemorySegment.copy(fieldValue, 0L, struct, Extensions$OFFSET, Extensions$LAYOUT.byteSize());
    }

    private static final OfInt cbCredLargeBlob$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbCredLargeBlob"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * DWORD cbCredLargeBlob
     * }
     */
    public static final OfInt cbCredLargeBlob$layout() {
        return cbCredLargeBlob$LAYOUT;
    }

    private static final long cbCredLargeBlob$OFFSET = $LAYOUT.byteOffset(groupElement("cbCredLargeBlob"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * DWORD cbCredLargeBlob
     * }
     */
    public static final long cbCredLargeBlob$offset() {
        return cbCredLargeBlob$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * DWORD cbCredLargeBlob
     * }
     */
    public static int cbCredLargeBlob(MemorySegment struct) {
        return struct.get(cbCredLargeBlob$LAYOUT, cbCredLargeBlob$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * DWORD cbCredLargeBlob
     * }
     */
    public static void cbCredLargeBlob(MemorySegment struct, int fieldValue) {
        struct.set(cbCredLargeBlob$LAYOUT, cbCredLargeBlob$OFFSET, fieldValue);
    }

    private static final AddressLayout pbCredLargeBlob$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbCredLargeBlob"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * PBYTE pbCredLargeBlob
     * }
     */
    public static final AddressLayout pbCredLargeBlob$layout() {
        return pbCredLargeBlob$LAYOUT;
    }

    private static final long pbCredLargeBlob$OFFSET = $LAYOUT.byteOffset(groupElement("pbCredLargeBlob"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * PBYTE pbCredLargeBlob
     * }
     */
    public static final long pbCredLargeBlob$offset() {
        return pbCredLargeBlob$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * PBYTE pbCredLargeBlob
     * }
     */
    public static MemorySegment pbCredLargeBlob(MemorySegment struct) {
        return struct.get(pbCredLargeBlob$LAYOUT, pbCredLargeBlob$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * PBYTE pbCredLargeBlob
     * }
     */
    public static void pbCredLargeBlob(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pbCredLargeBlob$LAYOUT, pbCredLargeBlob$OFFSET, fieldValue);
    }

    private static final OfInt dwCredLargeBlobStatus$LAYOUT = (OfInt)$LAYOUT.select(groupElement("dwCredLargeBlobStatus"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * DWORD dwCredLargeBlobStatus
     * }
     */
    public static final OfInt dwCredLargeBlobStatus$layout() {
        return dwCredLargeBlobStatus$LAYOUT;
    }

    private static final long dwCredLargeBlobStatus$OFFSET = $LAYOUT.byteOffset(groupElement("dwCredLargeBlobStatus"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * DWORD dwCredLargeBlobStatus
     * }
     */
    public static final long dwCredLargeBlobStatus$offset() {
        return dwCredLargeBlobStatus$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * DWORD dwCredLargeBlobStatus
     * }
     */
    public static int dwCredLargeBlobStatus(MemorySegment struct) {
        return struct.get(dwCredLargeBlobStatus$LAYOUT, dwCredLargeBlobStatus$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * DWORD dwCredLargeBlobStatus
     * }
     */
    public static void dwCredLargeBlobStatus(MemorySegment struct, int fieldValue) {
        struct.set(dwCredLargeBlobStatus$LAYOUT, dwCredLargeBlobStatus$OFFSET, fieldValue);
    }

    private static final AddressLayout pHmacSecret$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pHmacSecret"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * PWEBAUTHN_HMAC_SECRET_SALT pHmacSecret
     * }
     */
    public static final AddressLayout pHmacSecret$layout() {
        return pHmacSecret$LAYOUT;
    }

    private static final long pHmacSecret$OFFSET = $LAYOUT.byteOffset(groupElement("pHmacSecret"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * PWEBAUTHN_HMAC_SECRET_SALT pHmacSecret
     * }
     */
    public static final long pHmacSecret$offset() {
        return pHmacSecret$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * PWEBAUTHN_HMAC_SECRET_SALT pHmacSecret
     * }
     */
    public static MemorySegment pHmacSecret(MemorySegment struct) {
        // Unlike the pb fields, this points to a WEBAUTHN_HMAC_SECRET_SALT struct rather than a
        // run of bytes, and no count field goes with it.
        return struct.get(pHmacSecret$LAYOUT, pHmacSecret$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * PWEBAUTHN_HMAC_SECRET_SALT pHmacSecret
     * }
     */
    public static void pHmacSecret(MemorySegment struct, MemorySegment fieldValue) {
        // Only the pointer is stored; the salt struct it refers to must outlive any native use of
        // this struct.
        struct.set(pHmacSecret$LAYOUT, pHmacSecret$OFFSET, fieldValue);
    }

    private static final OfInt dwUsedTransport$LAYOUT = (OfInt)$LAYOUT.select(groupElement("dwUsedTransport"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * DWORD dwUsedTransport
     * }
     */
    public static final OfInt dwUsedTransport$layout() {
        return dwUsedTransport$LAYOUT;
    }

    private static final long dwUsedTransport$OFFSET = $LAYOUT.byteOffset(groupElement("dwUsedTransport"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * DWORD dwUsedTransport
     * }
     */
    public static final long dwUsedTransport$offset() {
        return dwUsedTransport$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * DWORD dwUsedTransport
     * }
     */
    public static int dwUsedTransport(MemorySegment struct) {
        return struct.get(dwUsedTransport$LAYOUT, dwUsedTransport$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * DWORD dwUsedTransport
     * }
     */
    public static void dwUsedTransport(MemorySegment struct, int fieldValue) {
        struct.set(dwUsedTransport$LAYOUT, dwUsedTransport$OFFSET, fieldValue);
    }

    private static final OfInt cbUnsignedExtensionOutputs$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbUnsignedExtensionOutputs"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * DWORD cbUnsignedExtensionOutputs
     * }
     */
    public static final OfInt cbUnsignedExtensionOutputs$layout() {
        return cbUnsignedExtensionOutputs$LAYOUT;
    }

    private static final long cbUnsignedExtensionOutputs$OFFSET = $LAYOUT.byteOffset(groupElement("cbUnsignedExtensionOutputs"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * DWORD cbUnsignedExtensionOutputs
     * }
     */
    public static final long cbUnsignedExtensionOutputs$offset() {
        return cbUnsignedExtensionOutputs$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * DWORD cbUnsignedExtensionOutputs
     * }
     */
    public static int cbUnsignedExtensionOutputs(MemorySegment struct) {
        return struct.get(cbUnsignedExtensionOutputs$LAYOUT, cbUnsignedExtensionOutputs$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * DWORD cbUnsignedExtensionOutputs
     * }
     */
    public static void cbUnsignedExtensionOutputs(MemorySegment struct, int fieldValue) {
        struct.set(cbUnsignedExtensionOutputs$LAYOUT, cbUnsignedExtensionOutputs$OFFSET, fieldValue);
    }

    private static final AddressLayout pbUnsignedExtensionOutputs$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbUnsignedExtensionOutputs"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * PBYTE pbUnsignedExtensionOutputs
     * }
     */
    public static final AddressLayout pbUnsignedExtensionOutputs$layout() {
        return pbUnsignedExtensionOutputs$LAYOUT;
    }

    private static final long pbUnsignedExtensionOutputs$OFFSET = $LAYOUT.byteOffset(groupElement("pbUnsignedExtensionOutputs"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * PBYTE pbUnsignedExtensionOutputs
     * }
     */
    public static final long pbUnsignedExtensionOutputs$offset() {
        return pbUnsignedExtensionOutputs$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * PBYTE pbUnsignedExtensionOutputs
     * }
     */
    public static MemorySegment pbUnsignedExtensionOutputs(MemorySegment struct) {
        return struct.get(pbUnsignedExtensionOutputs$LAYOUT, pbUnsignedExtensionOutputs$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * PBYTE pbUnsignedExtensionOutputs
     * }
     */
    public static void pbUnsignedExtensionOutputs(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pbUnsignedExtensionOutputs$LAYOUT, pbUnsignedExtensionOutputs$OFFSET, fieldValue);
    }

    private static final OfInt cbClientDataJSON$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbClientDataJSON"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * DWORD cbClientDataJSON
     * }
     */
    public static final OfInt cbClientDataJSON$layout() {
        return cbClientDataJSON$LAYOUT;
    }

    private static final long cbClientDataJSON$OFFSET = $LAYOUT.byteOffset(groupElement("cbClientDataJSON"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * DWORD cbClientDataJSON
     * }
     */
    public static final long cbClientDataJSON$offset() {
        return cbClientDataJSON$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * DWORD cbClientDataJSON
     * }
     */
    public static int cbClientDataJSON(MemorySegment struct) {
        return struct.get(cbClientDataJSON$LAYOUT, cbClientDataJSON$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * DWORD cbClientDataJSON
     * }
     */
    public static void cbClientDataJSON(MemorySegment struct, int fieldValue) {
        struct.set(cbClientDataJSON$LAYOUT, cbClientDataJSON$OFFSET, fieldValue);
    }

    private static final AddressLayout pbClientDataJSON$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbClientDataJSON"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * PBYTE pbClientDataJSON
     * }
     */
    public static final AddressLayout pbClientDataJSON$layout() {
        return pbClientDataJSON$LAYOUT;
    }

    private static final long pbClientDataJSON$OFFSET = $LAYOUT.byteOffset(groupElement("pbClientDataJSON"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * PBYTE pbClientDataJSON
     * }
     */
    public static final long pbClientDataJSON$offset() {
        return pbClientDataJSON$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * PBYTE pbClientDataJSON
     * }
     */
    public static MemorySegment pbClientDataJSON(MemorySegment struct) {
        return struct.get(pbClientDataJSON$LAYOUT, pbClientDataJSON$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * PBYTE pbClientDataJSON
     * }
     */
    public static void pbClientDataJSON(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pbClientDataJSON$LAYOUT, pbClientDataJSON$OFFSET, fieldValue);
    }

    private static final OfInt cbAuthenticationResponseJSON$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbAuthenticationResponseJSON"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * DWORD cbAuthenticationResponseJSON
     * }
     */
    public static final OfInt cbAuthenticationResponseJSON$layout() {
        return cbAuthenticationResponseJSON$LAYOUT;
    }

    private static final long cbAuthenticationResponseJSON$OFFSET = $LAYOUT.byteOffset(groupElement("cbAuthenticationResponseJSON"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * DWORD cbAuthenticationResponseJSON
     * }
     */
    public static final long cbAuthenticationResponseJSON$offset() {
        return cbAuthenticationResponseJSON$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * DWORD cbAuthenticationResponseJSON
     * }
     */
    public static int cbAuthenticationResponseJSON(MemorySegment struct) {
        return struct.get(cbAuthenticationResponseJSON$LAYOUT, cbAuthenticationResponseJSON$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * DWORD cbAuthenticationResponseJSON
     * }
     */
    public static void cbAuthenticationResponseJSON(MemorySegment struct, int fieldValue) {
        struct.set(cbAuthenticationResponseJSON$LAYOUT, cbAuthenticationResponseJSON$OFFSET, fieldValue);
    }

    private static final AddressLayout pbAuthenticationResponseJSON$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbAuthenticationResponseJSON"));

    /**
     * Layout for field:
     * {@snippet lang = c:
     * PBYTE pbAuthenticationResponseJSON
     * }
     */
    public static final AddressLayout pbAuthenticationResponseJSON$layout() {
        return pbAuthenticationResponseJSON$LAYOUT;
    }

    private static final long pbAuthenticationResponseJSON$OFFSET = $LAYOUT.byteOffset(groupElement("pbAuthenticationResponseJSON"));

    /**
     * Offset for field:
     * {@snippet lang = c:
     * PBYTE pbAuthenticationResponseJSON
     * }
     */
    public static final long pbAuthenticationResponseJSON$offset() {
        return pbAuthenticationResponseJSON$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang = c:
     * PBYTE pbAuthenticationResponseJSON
     * }
     */
    public static MemorySegment pbAuthenticationResponseJSON(MemorySegment struct) {
        return struct.get(pbAuthenticationResponseJSON$LAYOUT, pbAuthenticationResponseJSON$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang = c:
     * PBYTE pbAuthenticationResponseJSON
     * }
     */
    public static void pbAuthenticationResponseJSON(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pbAuthenticationResponseJSON$LAYOUT, pbAuthenticationResponseJSON$OFFSET, fieldValue);
    }

    /**
     * Returns the part of {@code array} starting at the element at {@code index}.
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // The offset is byteSize times index, so index 2 starts at 2 * sizeof(). The slice runs to
        // the end of array rather than covering one element. A negative index, or one past the
        // element count, throws IndexOutOfBoundsException, and an index equal to the count yields
        // an empty segment.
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
        // The segment gets the layout's size and alignment, so it can be passed wherever a single
        // struct is expected.
        return allocator.allocate(layout());
    }

    /**
     * Allocate an array of size {@code elementCount} using {@code allocator}.
     * The returned segment has size {@code elementCount * layout().byteSize()}.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        // The sequence layout lays elements out contiguously with a stride of sizeof(), matching
        // the arithmetic in asSlice. A negative elementCount throws IllegalArgumentException, and
        // zero yields an empty segment.
        return allocator.allocate(MemoryLayout.sequenceLayout(elementCount, layout()));
    }

    /**
     * Reinterprets {@code addr} using target {@code arena} and {@code cleanup} (if any).
     * The returned segment has size {@code layout().byteSize()}.
     */
    public static MemorySegment reinterpret(MemorySegment addr, Arena arena, Consumer<MemorySegment> cleanup) {
        // The view is sized to exactly one struct, so reading an array element beyond the first
        // needs the overload with elementCount.
        return reinterpret(addr, 1, arena, cleanup);
    }

    /**
     * Reinterprets {@code addr} using target {@code arena} and {@code cleanup} (if any).
     * The returned segment has size {@code elementCount * layout().byteSize()}.
     */
    public static MemorySegment reinterpret(MemorySegment addr, long elementCount, Arena arena, Consumer<MemorySegment> cleanup) {
        // reinterpret is a restricted method, so it needs native access enabled. It trusts addr: a
        // size larger than the real allocation lets reads run into memory that is not part of it,
        // with undefined results. The returned segment lives as long as arena, and cleanup, which
        // may be null, runs when arena is closed.
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }
}
