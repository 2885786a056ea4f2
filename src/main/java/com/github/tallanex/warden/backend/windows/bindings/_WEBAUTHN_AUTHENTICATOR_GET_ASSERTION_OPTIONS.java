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
 * Static accessors over one native struct. Every method takes the struct as a MemorySegment, which
 * must span at least sizeof() bytes from its start, or accesses throw IndexOutOfBoundsException.
 * It must also sit at an address aligned for the pointer fields, or those accesses throw
 * IllegalArgumentException.
 */
public class _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS {

    /**
     * No instances exist; all state lives in the MemorySegment passed to the static methods.
     */
    _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS() {
        // Should not be called directly
    }

    /**
     * Field order and the four paddings must match the native struct exactly, because every offset
     * below is computed from this list and native code reads fields by offset. structLayout
     * rejects a member whose offset is not a multiple of its alignment. So each 4-byte padding
     * follows an odd number of 4-byte fields and moves the next pointer onto an 8-byte boundary.
     * Removing one makes class initialization fail, and adding one shifts every later field. Pairs
     * such as dwCredLargeBlobOperation with cbCredLargeBlob, or bAutoFill with cbJsonExt, already
     * fill 8 bytes, which is why no padding sits before the pointer after them. The padding after
     * dwFlags works only because CredentialList and Extensions together span a multiple of 8
     * bytes. dwVersion and dwTimeoutMilliseconds take 8 bytes, and the three DWORDs plus padding
     * take 16. The struct ends on a pointer, so no trailing padding is needed.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            WebAuthn.C_LONG.withName("dwVersion"),
            WebAuthn.C_LONG.withName("dwTimeoutMilliseconds"),
            _WEBAUTHN_CREDENTIALS.layout().withName("CredentialList"),
            _WEBAUTHN_EXTENSIONS.layout().withName("Extensions"),
            WebAuthn.C_LONG.withName("dwAuthenticatorAttachment"),
            WebAuthn.C_LONG.withName("dwUserVerificationRequirement"),
            WebAuthn.C_LONG.withName("dwFlags"),
            MemoryLayout.paddingLayout(4L),
            WebAuthn.C_POINTER.withName("pwszU2fAppId"),
            WebAuthn.C_POINTER.withName("pbU2fAppId"),
            WebAuthn.C_POINTER.withName("pCancellationId"),
            WebAuthn.C_POINTER.withName("pAllowCredentialList"),
            WebAuthn.C_LONG.withName("dwCredLargeBlobOperation"),
            WebAuthn.C_LONG.withName("cbCredLargeBlob"),
            WebAuthn.C_POINTER.withName("pbCredLargeBlob"),
            WebAuthn.C_POINTER.withName("pHmacSecretSaltValues"),
            WebAuthn.C_INT.withName("bBrowserInPrivateMode"),
            MemoryLayout.paddingLayout(4L),
            WebAuthn.C_POINTER.withName("pLinkedDevice"),
            WebAuthn.C_INT.withName("bAutoFill"),
            WebAuthn.C_LONG.withName("cbJsonExt"),
            WebAuthn.C_POINTER.withName("pbJsonExt"),
            WebAuthn.C_LONG.withName("cCredentialHints"),
            MemoryLayout.paddingLayout(4L),
            WebAuthn.C_POINTER.withName("ppwszCredentialHints"),
            WebAuthn.C_POINTER.withName("pwszRemoteWebOrigin"),
            WebAuthn.C_LONG.withName("cbPublicKeyCredentialRequestOptionsJSON"),
            MemoryLayout.paddingLayout(4L),
            WebAuthn.C_POINTER.withName("pbPublicKeyCredentialRequestOptionsJSON"),
            WebAuthn.C_LONG.withName("cbAuthenticatorId"),
            MemoryLayout.paddingLayout(4L),
            WebAuthn.C_POINTER.withName("pbAuthenticatorId")
    ).withName("_WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS");

    /**
     * The underlying data layout for struct
     * {@snippet lang=c :
     * struct _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS {
     *     DWORD dwVersion;
     *     DWORD dwTimeoutMilliseconds;
     *     _WEBAUTHN_CREDENTIALS CredentialList;
     *     _WEBAUTHN_EXTENSIONS Extensions;
     *     DWORD dwAuthenticatorAttachment;
     *     DWORD dwUserVerificationRequirement;
     *     DWORD dwFlags;
     *     PCWSTR pwszU2fAppId;
     *     BOOL *pbU2fAppId;
     *     GUID *pCancellationId;
     *     PWEBAUTHN_CREDENTIAL_LIST pAllowCredentialList;
     *     DWORD dwCredLargeBlobOperation;
     *     DWORD cbCredLargeBlob;
     *     PBYTE pbCredLargeBlob;
     *     PWEBAUTHN_HMAC_SECRET_SALT_VALUES pHmacSecretSaltValues;
     *     BOOL bBrowserInPrivateMode;
     *     PWEBAUTHN_LINKED_DEVICE pLinkedDevice;
     *     BOOL bAutoFill;
     *     DWORD cbJsonExt;
     *     PBYTE pbJsonExt;
     *     DWORD cCredentialHints;
     *     PCWSTR *ppwszCredentialHints;
     *     PCWSTR pwszRemoteWebOrigin;
     *     DWORD cbPublicKeyCredentialRequestOptionsJSON;
     *     PBYTE pbPublicKeyCredentialRequestOptionsJSON;
     *     DWORD cbAuthenticatorId;
     *     PBYTE pbAuthenticatorId;
     * }
     * }
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    /**
     * This constant and every other $LAYOUT and $OFFSET constant read $LAYOUT during static
     * initialization, which runs in textual order. $LAYOUT must stay declared above them, or
     * select would run on null and class initialization would fail. The cast to OfInt succeeds
     * only while WebAuthn.C_LONG is an int layout; any other kind throws ClassCastException here.
     */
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
     *}
     */
    public static final long dwVersion$offset() {
        return dwVersion$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD dwVersion
     *}
     */
    public static int dwVersion(MemorySegment struct) {
        // DWORD is unsigned but is read into a signed int, so values at or above 2^31 come back
        // negative. For example, 0xFFFFFFFF reads as -1, so use Integer.toUnsignedLong wherever
        // magnitude or ordering matters. The same holds for every DWORD getter here.
        return struct.get(dwVersion$LAYOUT, dwVersion$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD dwVersion
     *}
     */
    public static void dwVersion(MemorySegment struct, int fieldValue) {
        // To store an unsigned value above Integer.MAX_VALUE, pass its low 32 bits, e.g. (int)
        // 0xFFFFFFFFL. Writing through a read-only segment throws.
        struct.set(dwVersion$LAYOUT, dwVersion$OFFSET, fieldValue);
    }

    private static final OfInt dwTimeoutMilliseconds$LAYOUT = (OfInt)$LAYOUT.select(groupElement("dwTimeoutMilliseconds"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD dwTimeoutMilliseconds
     * }
     */
    public static final OfInt dwTimeoutMilliseconds$layout() {
        return dwTimeoutMilliseconds$LAYOUT;
    }

    private static final long dwTimeoutMilliseconds$OFFSET = $LAYOUT.byteOffset(groupElement("dwTimeoutMilliseconds"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD dwTimeoutMilliseconds
     *}
     */
    public static final long dwTimeoutMilliseconds$offset() {
        return dwTimeoutMilliseconds$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD dwTimeoutMilliseconds
     *}
     */
    public static int dwTimeoutMilliseconds(MemorySegment struct) {
        return struct.get(dwTimeoutMilliseconds$LAYOUT, dwTimeoutMilliseconds$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD dwTimeoutMilliseconds
     *}
     */
    public static void dwTimeoutMilliseconds(MemorySegment struct, int fieldValue) {
        struct.set(dwTimeoutMilliseconds$LAYOUT, dwTimeoutMilliseconds$OFFSET, fieldValue);
    }

    private static final GroupLayout CredentialList$LAYOUT = (GroupLayout)$LAYOUT.select(groupElement("CredentialList"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * _WEBAUTHN_CREDENTIALS CredentialList
     * }
     */
    public static final GroupLayout CredentialList$layout() {
        return CredentialList$LAYOUT;
    }

    private static final long CredentialList$OFFSET = $LAYOUT.byteOffset(groupElement("CredentialList"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * _WEBAUTHN_CREDENTIALS CredentialList
     *}
     */
    public static final long CredentialList$offset() {
        return CredentialList$OFFSET;
    }

    /**
     * Slice for field:
     * {@snippet lang=c :
     * _WEBAUTHN_CREDENTIALS CredentialList
     *}
     */
    public static MemorySegment CredentialList(MemorySegment struct) {
        // Returns a view, not a copy. Writes to the slice change this struct, and the slice is
        // usable only while the struct's memory is.
        return struct.asSlice(CredentialList$OFFSET, CredentialList$LAYOUT.byteSize());
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * _WEBAUTHN_CREDENTIALS CredentialList
     *}
     */
    public static void CredentialList(MemorySegment struct, MemorySegment fieldValue) {
        // Copies exactly CredentialList$LAYOUT.byteSize() bytes from offset 0 of fieldValue, and a
        // shorter source throws IndexOutOfBoundsException. The copy is byte for byte, so any
        // pointers inside the nested struct still refer to the memory the source pointed at.
        MemorySegment.copy(fieldValue, 0L, struct, CredentialList$OFFSET, CredentialList$LAYOUT.byteSize());
    }

    private static final GroupLayout Extensions$LAYOUT = (GroupLayout)$LAYOUT.select(groupElement("Extensions"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * _WEBAUTHN_EXTENSIONS Extensions
     * }
     */
    public static final GroupLayout Extensions$layout() {
        return Extensions$LAYOUT;
    }

    private static final long Extensions$OFFSET = $LAYOUT.byteOffset(groupElement("Extensions"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * _WEBAUTHN_EXTENSIONS Extensions
     *}
     */
    public static final long Extensions$offset() {
        return Extensions$OFFSET;
    }

    /**
     * Slice for field:
     * {@snippet lang=c :
     * _WEBAUTHN_EXTENSIONS Extensions
     *}
     */
    public static MemorySegment Extensions(MemorySegment struct) {
        // A view into this struct, like the CredentialList slice; writes through it land in the
        // parent.
        return struct.asSlice(Extensions$OFFSET, Extensions$LAYOUT.byteSize());
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * _WEBAUTHN_EXTENSIONS Extensions
     *}
     */
    public static void Extensions(MemorySegment struct, MemorySegment fieldValue) {
        // A byte copy of the nested struct, with the same length rule and shallow pointer
        // behaviour as the CredentialList setter.
        MemorySegment.copy(fieldValue, 0L, struct, Extensions$OFFSET, Extensions$LAYOUT.byteSize());
    }

    private static final OfInt dwAuthenticatorAttachment$LAYOUT = (OfInt)$LAYOUT.select(groupElement("dwAuthenticatorAttachment"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD dwAuthenticatorAttachment
     * }
     */
    public static final OfInt dwAuthenticatorAttachment$layout() {
        return dwAuthenticatorAttachment$LAYOUT;
    }

    private static final long dwAuthenticatorAttachment$OFFSET = $LAYOUT.byteOffset(groupElement("dwAuthenticatorAttachment"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD dwAuthenticatorAttachment
     *}
     */
    public static final long dwAuthenticatorAttachment$offset() {
        return dwAuthenticatorAttachment$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD dwAuthenticatorAttachment
     *}
     */
    public static int dwAuthenticatorAttachment(MemorySegment struct) {
        return struct.get(dwAuthenticatorAttachment$LAYOUT, dwAuthenticatorAttachment$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD dwAuthenticatorAttachment
     *}
     */
    public static void dwAuthenticatorAttachment(MemorySegment struct, int fieldValue) {
        struct.set(dwAuthenticatorAttachment$LAYOUT, dwAuthenticatorAttachment$OFFSET, fieldValue);
    }

    private static final OfInt dwUserVerificationRequirement$LAYOUT = (OfInt)$LAYOUT.select(groupElement("dwUserVerificationRequirement"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD dwUserVerificationRequirement
     * }
     */
    public static final OfInt dwUserVerificationRequirement$layout() {
        return dwUserVerificationRequirement$LAYOUT;
    }

    private static final long dwUserVerificationRequirement$OFFSET = $LAYOUT.byteOffset(groupElement("dwUserVerificationRequirement"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD dwUserVerificationRequirement
     *}
     */
    public static final long dwUserVerificationRequirement$offset() {
        return dwUserVerificationRequirement$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD dwUserVerificationRequirement
     *}
     */
    public static int dwUserVerificationRequirement(MemorySegment struct) {
        return struct.get(dwUserVerificationRequirement$LAYOUT, dwUserVerificationRequirement$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD dwUserVerificationRequirement
     *}
     */
    public static void dwUserVerificationRequirement(MemorySegment struct, int fieldValue) {
        struct.set(dwUserVerificationRequirement$LAYOUT, dwUserVerificationRequirement$OFFSET, fieldValue);
    }

    private static final OfInt dwFlags$LAYOUT = (OfInt)$LAYOUT.select(groupElement("dwFlags"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD dwFlags
     * }
     */
    public static final OfInt dwFlags$layout() {
        return dwFlags$LAYOUT;
    }

    private static final long dwFlags$OFFSET = $LAYOUT.byteOffset(groupElement("dwFlags"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD dwFlags
     *}
     */
    public static final long dwFlags$offset() {
        return dwFlags$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD dwFlags
     *}
     */
    public static int dwFlags(MemorySegment struct) {
        return struct.get(dwFlags$LAYOUT, dwFlags$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD dwFlags
     *}
     */
    public static void dwFlags(MemorySegment struct, int fieldValue) {
        struct.set(dwFlags$LAYOUT, dwFlags$OFFSET, fieldValue);
    }

    private static final AddressLayout pwszU2fAppId$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pwszU2fAppId"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PCWSTR pwszU2fAppId
     * }
     */
    public static final AddressLayout pwszU2fAppId$layout() {
        return pwszU2fAppId$LAYOUT;
    }

    /**
     * This offset counts the nested structs and the padding after dwFlags. It is 8, plus the byte
     * sizes of CredentialList and Extensions, plus 16. It is not a simple multiple of the field's
     * position in the list.
     */
    private static final long pwszU2fAppId$OFFSET = $LAYOUT.byteOffset(groupElement("pwszU2fAppId"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PCWSTR pwszU2fAppId
     *}
     */
    public static final long pwszU2fAppId$offset() {
        return pwszU2fAppId$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PCWSTR pwszU2fAppId
     *}
     */
    public static MemorySegment pwszU2fAppId(MemorySegment struct) {
        // Yields the stored address only; the string is not read. PCWSTR text is UTF-16, two bytes
        // per char, ended by a zero char. Whether the returned segment can be read directly
        // depends on the target layout of WebAuthn.C_POINTER.
        return struct.get(pwszU2fAppId$LAYOUT, pwszU2fAppId$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PCWSTR pwszU2fAppId
     *}
     */
    public static void pwszU2fAppId(MemorySegment struct, MemorySegment fieldValue) {
        // Only the address is stored, and the caller keeps ownership. The pointed-to memory must
        // stay alive until native code is done with this struct. MemorySegment.NULL stores a null
        // pointer. A heap segment has no native address, so storing one throws
        // IllegalArgumentException. The same rules apply to every pointer setter below.
        struct.set(pwszU2fAppId$LAYOUT, pwszU2fAppId$OFFSET, fieldValue);
    }

    private static final AddressLayout pbU2fAppId$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbU2fAppId"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * BOOL *pbU2fAppId
     * }
     */
    public static final AddressLayout pbU2fAppId$layout() {
        return pbU2fAppId$LAYOUT;
    }

    private static final long pbU2fAppId$OFFSET = $LAYOUT.byteOffset(groupElement("pbU2fAppId"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * BOOL *pbU2fAppId
     *}
     */
    public static final long pbU2fAppId$offset() {
        return pbU2fAppId$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * BOOL *pbU2fAppId
     *}
     */
    public static MemorySegment pbU2fAppId(MemorySegment struct) {
        return struct.get(pbU2fAppId$LAYOUT, pbU2fAppId$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * BOOL *pbU2fAppId
     *}
     */
    public static void pbU2fAppId(MemorySegment struct, MemorySegment fieldValue) {
        // This field holds a pointer to a BOOL, not a BOOL. Pass a segment holding a 4-byte int,
        // or MemorySegment.NULL.
        struct.set(pbU2fAppId$LAYOUT, pbU2fAppId$OFFSET, fieldValue);
    }

    private static final AddressLayout pCancellationId$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pCancellationId"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * GUID *pCancellationId
     * }
     */
    public static final AddressLayout pCancellationId$layout() {
        return pCancellationId$LAYOUT;
    }

    private static final long pCancellationId$OFFSET = $LAYOUT.byteOffset(groupElement("pCancellationId"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * GUID *pCancellationId
     *}
     */
    public static final long pCancellationId$offset() {
        return pCancellationId$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * GUID *pCancellationId
     *}
     */
    public static MemorySegment pCancellationId(MemorySegment struct) {
        return struct.get(pCancellationId$LAYOUT, pCancellationId$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * GUID *pCancellationId
     *}
     */
    public static void pCancellationId(MemorySegment struct, MemorySegment fieldValue) {
        // Stores the address of a 16-byte GUID. The GUID itself is not copied, so it must outlive
        // any native use of this struct.
        struct.set(pCancellationId$LAYOUT, pCancellationId$OFFSET, fieldValue);
    }

    private static final AddressLayout pAllowCredentialList$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pAllowCredentialList"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PWEBAUTHN_CREDENTIAL_LIST pAllowCredentialList
     * }
     */
    public static final AddressLayout pAllowCredentialList$layout() {
        return pAllowCredentialList$LAYOUT;
    }

    private static final long pAllowCredentialList$OFFSET = $LAYOUT.byteOffset(groupElement("pAllowCredentialList"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PWEBAUTHN_CREDENTIAL_LIST pAllowCredentialList
     *}
     */
    public static final long pAllowCredentialList$offset() {
        return pAllowCredentialList$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_CREDENTIAL_LIST pAllowCredentialList
     *}
     */
    public static MemorySegment pAllowCredentialList(MemorySegment struct) {
        return struct.get(pAllowCredentialList$LAYOUT, pAllowCredentialList$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_CREDENTIAL_LIST pAllowCredentialList
     *}
     */
    public static void pAllowCredentialList(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pAllowCredentialList$LAYOUT, pAllowCredentialList$OFFSET, fieldValue);
    }

    private static final OfInt dwCredLargeBlobOperation$LAYOUT = (OfInt)$LAYOUT.select(groupElement("dwCredLargeBlobOperation"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD dwCredLargeBlobOperation
     * }
     */
    public static final OfInt dwCredLargeBlobOperation$layout() {
        return dwCredLargeBlobOperation$LAYOUT;
    }

    private static final long dwCredLargeBlobOperation$OFFSET = $LAYOUT.byteOffset(groupElement("dwCredLargeBlobOperation"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD dwCredLargeBlobOperation
     *}
     */
    public static final long dwCredLargeBlobOperation$offset() {
        return dwCredLargeBlobOperation$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD dwCredLargeBlobOperation
     *}
     */
    public static int dwCredLargeBlobOperation(MemorySegment struct) {
        return struct.get(dwCredLargeBlobOperation$LAYOUT, dwCredLargeBlobOperation$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD dwCredLargeBlobOperation
     *}
     */
    public static void dwCredLargeBlobOperation(MemorySegment struct, int fieldValue) {
        struct.set(dwCredLargeBlobOperation$LAYOUT, dwCredLargeBlobOperation$OFFSET, fieldValue);
    }

    private static final OfInt cbCredLargeBlob$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbCredLargeBlob"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cbCredLargeBlob
     * }
     */
    public static final OfInt cbCredLargeBlob$layout() {
        return cbCredLargeBlob$LAYOUT;
    }

    private static final long cbCredLargeBlob$OFFSET = $LAYOUT.byteOffset(groupElement("cbCredLargeBlob"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cbCredLargeBlob
     *}
     */
    public static final long cbCredLargeBlob$offset() {
        return cbCredLargeBlob$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cbCredLargeBlob
     *}
     */
    public static int cbCredLargeBlob(MemorySegment struct) {
        return struct.get(cbCredLargeBlob$LAYOUT, cbCredLargeBlob$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cbCredLargeBlob
     *}
     */
    public static void cbCredLargeBlob(MemorySegment struct, int fieldValue) {
        // cbCredLargeBlob is the byte length of the buffer at pbCredLargeBlob, and the setters do
        // not link the two. A 32-byte buffer needs cbCredLargeBlob set to 32 and pbCredLargeBlob
        // set to its address; a mismatch lets native code read past or short of the buffer.
        struct.set(cbCredLargeBlob$LAYOUT, cbCredLargeBlob$OFFSET, fieldValue);
    }

    private static final AddressLayout pbCredLargeBlob$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbCredLargeBlob"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PBYTE pbCredLargeBlob
     * }
     */
    public static final AddressLayout pbCredLargeBlob$layout() {
        return pbCredLargeBlob$LAYOUT;
    }

    private static final long pbCredLargeBlob$OFFSET = $LAYOUT.byteOffset(groupElement("pbCredLargeBlob"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PBYTE pbCredLargeBlob
     *}
     */
    public static final long pbCredLargeBlob$offset() {
        return pbCredLargeBlob$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PBYTE pbCredLargeBlob
     *}
     */
    public static MemorySegment pbCredLargeBlob(MemorySegment struct) {
        return struct.get(pbCredLargeBlob$LAYOUT, pbCredLargeBlob$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PBYTE pbCredLargeBlob
     *}
     */
    public static void pbCredLargeBlob(MemorySegment struct, MemorySegment fieldValue) {
        // Must point to at least cbCredLargeBlob bytes.
        struct.set(pbCredLargeBlob$LAYOUT, pbCredLargeBlob$OFFSET, fieldValue);
    }

    private static final AddressLayout pHmacSecretSaltValues$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pHmacSecretSaltValues"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PWEBAUTHN_HMAC_SECRET_SALT_VALUES pHmacSecretSaltValues
     * }
     */
    public static final AddressLayout pHmacSecretSaltValues$layout() {
        return pHmacSecretSaltValues$LAYOUT;
    }

    private static final long pHmacSecretSaltValues$OFFSET = $LAYOUT.byteOffset(groupElement("pHmacSecretSaltValues"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PWEBAUTHN_HMAC_SECRET_SALT_VALUES pHmacSecretSaltValues
     *}
     */
    public static final long pHmacSecretSaltValues$offset() {
        return pHmacSecretSaltValues$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_HMAC_SECRET_SALT_VALUES pHmacSecretSaltValues
     *}
     */
    public static MemorySegment pHmacSecretSaltValues(MemorySegment struct) {
        return struct.get(pHmacSecretSaltValues$LAYOUT, pHmacSecretSaltValues$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_HMAC_SECRET_SALT_VALUES pHmacSecretSaltValues
     *}
     */
    public static void pHmacSecretSaltValues(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pHmacSecretSaltValues$LAYOUT, pHmacSecretSaltValues$OFFSET, fieldValue);
    }

    private static final OfInt bBrowserInPrivateMode$LAYOUT = (OfInt)$LAYOUT.select(groupElement("bBrowserInPrivateMode"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * BOOL bBrowserInPrivateMode
     * }
     */
    public static final OfInt bBrowserInPrivateMode$layout() {
        return bBrowserInPrivateMode$LAYOUT;
    }

    private static final long bBrowserInPrivateMode$OFFSET = $LAYOUT.byteOffset(groupElement("bBrowserInPrivateMode"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * BOOL bBrowserInPrivateMode
     *}
     */
    public static final long bBrowserInPrivateMode$offset() {
        return bBrowserInPrivateMode$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * BOOL bBrowserInPrivateMode
     *}
     */
    public static int bBrowserInPrivateMode(MemorySegment struct) {
        // BOOL is a 4-byte int in which 0 is false and any nonzero value is true. Test the result
        // against 0 rather than 1.
        return struct.get(bBrowserInPrivateMode$LAYOUT, bBrowserInPrivateMode$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * BOOL bBrowserInPrivateMode
     *}
     */
    public static void bBrowserInPrivateMode(MemorySegment struct, int fieldValue) {
        struct.set(bBrowserInPrivateMode$LAYOUT, bBrowserInPrivateMode$OFFSET, fieldValue);
    }

    private static final AddressLayout pLinkedDevice$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pLinkedDevice"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PWEBAUTHN_LINKED_DEVICE pLinkedDevice
     * }
     */
    public static final AddressLayout pLinkedDevice$layout() {
        return pLinkedDevice$LAYOUT;
    }

    private static final long pLinkedDevice$OFFSET = $LAYOUT.byteOffset(groupElement("pLinkedDevice"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PWEBAUTHN_LINKED_DEVICE pLinkedDevice
     *}
     */
    public static final long pLinkedDevice$offset() {
        return pLinkedDevice$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_LINKED_DEVICE pLinkedDevice
     *}
     */
    public static MemorySegment pLinkedDevice(MemorySegment struct) {
        return struct.get(pLinkedDevice$LAYOUT, pLinkedDevice$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_LINKED_DEVICE pLinkedDevice
     *}
     */
    public static void pLinkedDevice(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pLinkedDevice$LAYOUT, pLinkedDevice$OFFSET, fieldValue);
    }

    private static final OfInt bAutoFill$LAYOUT = (OfInt)$LAYOUT.select(groupElement("bAutoFill"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * BOOL bAutoFill
     * }
     */
    public static final OfInt bAutoFill$layout() {
        return bAutoFill$LAYOUT;
    }

    private static final long bAutoFill$OFFSET = $LAYOUT.byteOffset(groupElement("bAutoFill"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * BOOL bAutoFill
     *}
     */
    public static final long bAutoFill$offset() {
        return bAutoFill$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * BOOL bAutoFill
     *}
     */
    public static int bAutoFill(MemorySegment struct) {
        // Same BOOL rule: compare with 0.
        return struct.get(bAutoFill$LAYOUT, bAutoFill$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * BOOL bAutoFill
     *}
     */
    public static void bAutoFill(MemorySegment struct, int fieldValue) {
        struct.set(bAutoFill$LAYOUT, bAutoFill$OFFSET, fieldValue);
    }

    private static final OfInt cbJsonExt$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbJsonExt"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cbJsonExt
     * }
     */
    public static final OfInt cbJsonExt$layout() {
        return cbJsonExt$LAYOUT;
    }

    private static final long cbJsonExt$OFFSET = $LAYOUT.byteOffset(groupElement("cbJsonExt"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cbJsonExt
     *}
     */
    public static final long cbJsonExt$offset() {
        return cbJsonExt$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cbJsonExt
     *}
     */
    public static int cbJsonExt(MemorySegment struct) {
        return struct.get(cbJsonExt$LAYOUT, cbJsonExt$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cbJsonExt
     *}
     */
    public static void cbJsonExt(MemorySegment struct, int fieldValue) {
        // cbJsonExt is the byte length of the data at pbJsonExt. Keep the two in step, since
        // nothing here checks them against each other.
        struct.set(cbJsonExt$LAYOUT, cbJsonExt$OFFSET, fieldValue);
    }

    private static final AddressLayout pbJsonExt$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbJsonExt"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PBYTE pbJsonExt
     * }
     */
    public static final AddressLayout pbJsonExt$layout() {
        return pbJsonExt$LAYOUT;
    }

    private static final long pbJsonExt$OFFSET = $LAYOUT.byteOffset(groupElement("pbJsonExt"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PBYTE pbJsonExt
     *}
     */
    public static final long pbJsonExt$offset() {
        return pbJsonExt$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PBYTE pbJsonExt
     *}
     */
    public static MemorySegment pbJsonExt(MemorySegment struct) {
        return struct.get(pbJsonExt$LAYOUT, pbJsonExt$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PBYTE pbJsonExt
     *}
     */
    public static void pbJsonExt(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pbJsonExt$LAYOUT, pbJsonExt$OFFSET, fieldValue);
    }

    private static final OfInt cCredentialHints$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cCredentialHints"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cCredentialHints
     * }
     */
    public static final OfInt cCredentialHints$layout() {
        return cCredentialHints$LAYOUT;
    }

    private static final long cCredentialHints$OFFSET = $LAYOUT.byteOffset(groupElement("cCredentialHints"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cCredentialHints
     *}
     */
    public static final long cCredentialHints$offset() {
        return cCredentialHints$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cCredentialHints
     *}
     */
    public static int cCredentialHints(MemorySegment struct) {
        return struct.get(cCredentialHints$LAYOUT, cCredentialHints$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cCredentialHints
     *}
     */
    public static void cCredentialHints(MemorySegment struct, int fieldValue) {
        // cCredentialHints counts the pointers in the array at ppwszCredentialHints. With 2 hints
        // the array holds two C_POINTER entries, 16 bytes when pointers are 8 bytes. Each entry in
        // turn points to its own wide string.
        struct.set(cCredentialHints$LAYOUT, cCredentialHints$OFFSET, fieldValue);
    }

    private static final AddressLayout ppwszCredentialHints$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("ppwszCredentialHints"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PCWSTR *ppwszCredentialHints
     * }
     */
    public static final AddressLayout ppwszCredentialHints$layout() {
        return ppwszCredentialHints$LAYOUT;
    }

    private static final long ppwszCredentialHints$OFFSET = $LAYOUT.byteOffset(groupElement("ppwszCredentialHints"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PCWSTR *ppwszCredentialHints
     *}
     */
    public static final long ppwszCredentialHints$offset() {
        return ppwszCredentialHints$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PCWSTR *ppwszCredentialHints
     *}
     */
    public static MemorySegment ppwszCredentialHints(MemorySegment struct) {
        return struct.get(ppwszCredentialHints$LAYOUT, ppwszCredentialHints$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PCWSTR *ppwszCredentialHints
     *}
     */
    public static void ppwszCredentialHints(MemorySegment struct, MemorySegment fieldValue) {
        // Stores the address of the pointer array, not of a string. The array and every string it
        // points to must stay alive as long as the struct is in native use.
        struct.set(ppwszCredentialHints$LAYOUT, ppwszCredentialHints$OFFSET, fieldValue);
    }

    private static final AddressLayout pwszRemoteWebOrigin$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pwszRemoteWebOrigin"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PCWSTR pwszRemoteWebOrigin
     * }
     */
    public static final AddressLayout pwszRemoteWebOrigin$layout() {
        return pwszRemoteWebOrigin$LAYOUT;
    }

    private static final long pwszRemoteWebOrigin$OFFSET = $LAYOUT.byteOffset(groupElement("pwszRemoteWebOrigin"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PCWSTR pwszRemoteWebOrigin
     *}
     */
    public static final long pwszRemoteWebOrigin$offset() {
        return pwszRemoteWebOrigin$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PCWSTR pwszRemoteWebOrigin
     *}
     */
    public static MemorySegment pwszRemoteWebOrigin(MemorySegment struct) {
        return struct.get(pwszRemoteWebOrigin$LAYOUT, pwszRemoteWebOrigin$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PCWSTR pwszRemoteWebOrigin
     *}
     */
    public static void pwszRemoteWebOrigin(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pwszRemoteWebOrigin$LAYOUT, pwszRemoteWebOrigin$OFFSET, fieldValue);
    }

    private static final OfInt cbPublicKeyCredentialRequestOptionsJSON$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbPublicKeyCredentialRequestOptionsJSON"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cbPublicKeyCredentialRequestOptionsJSON
     * }
     */
    public static final OfInt cbPublicKeyCredentialRequestOptionsJSON$layout() {
        return cbPublicKeyCredentialRequestOptionsJSON$LAYOUT;
    }

    private static final long cbPublicKeyCredentialRequestOptionsJSON$OFFSET = $LAYOUT.byteOffset(groupElement("cbPublicKeyCredentialRequestOptionsJSON"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cbPublicKeyCredentialRequestOptionsJSON
     *}
     */
    public static final long cbPublicKeyCredentialRequestOptionsJSON$offset() {
        return cbPublicKeyCredentialRequestOptionsJSON$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cbPublicKeyCredentialRequestOptionsJSON
     *}
     */
    public static int cbPublicKeyCredentialRequestOptionsJSON(MemorySegment struct) {
        return struct.get(cbPublicKeyCredentialRequestOptionsJSON$LAYOUT, cbPublicKeyCredentialRequestOptionsJSON$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cbPublicKeyCredentialRequestOptionsJSON
     *}
     */
    public static void cbPublicKeyCredentialRequestOptionsJSON(MemorySegment struct, int fieldValue) {
        // The length is in bytes, not characters, and must match the buffer stored in
        // pbPublicKeyCredentialRequestOptionsJSON.
        struct.set(cbPublicKeyCredentialRequestOptionsJSON$LAYOUT, cbPublicKeyCredentialRequestOptionsJSON$OFFSET, fieldValue);
    }

    private static final AddressLayout pbPublicKeyCredentialRequestOptionsJSON$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbPublicKeyCredentialRequestOptionsJSON"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PBYTE pbPublicKeyCredentialRequestOptionsJSON
     * }
     */
    public static final AddressLayout pbPublicKeyCredentialRequestOptionsJSON$layout() {
        return pbPublicKeyCredentialRequestOptionsJSON$LAYOUT;
    }

    private static final long pbPublicKeyCredentialRequestOptionsJSON$OFFSET = $LAYOUT.byteOffset(groupElement("pbPublicKeyCredentialRequestOptionsJSON"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PBYTE pbPublicKeyCredentialRequestOptionsJSON
     *}
     */
    public static final long pbPublicKeyCredentialRequestOptionsJSON$offset() {
        return pbPublicKeyCredentialRequestOptionsJSON$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PBYTE pbPublicKeyCredentialRequestOptionsJSON
     *}
     */
    public static MemorySegment pbPublicKeyCredentialRequestOptionsJSON(MemorySegment struct) {
        return struct.get(pbPublicKeyCredentialRequestOptionsJSON$LAYOUT, pbPublicKeyCredentialRequestOptionsJSON$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PBYTE pbPublicKeyCredentialRequestOptionsJSON
     *}
     */
    public static void pbPublicKeyCredentialRequestOptionsJSON(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pbPublicKeyCredentialRequestOptionsJSON$LAYOUT, pbPublicKeyCredentialRequestOptionsJSON$OFFSET, fieldValue);
    }

    private static final OfInt cbAuthenticatorId$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbAuthenticatorId"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cbAuthenticatorId
     * }
     */
    public static final OfInt cbAuthenticatorId$layout() {
        return cbAuthenticatorId$LAYOUT;
    }

    private static final long cbAuthenticatorId$OFFSET = $LAYOUT.byteOffset(groupElement("cbAuthenticatorId"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cbAuthenticatorId
     *}
     */
    public static final long cbAuthenticatorId$offset() {
        return cbAuthenticatorId$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cbAuthenticatorId
     *}
     */
    public static int cbAuthenticatorId(MemorySegment struct) {
        return struct.get(cbAuthenticatorId$LAYOUT, cbAuthenticatorId$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cbAuthenticatorId
     *}
     */
    public static void cbAuthenticatorId(MemorySegment struct, int fieldValue) {
        // The byte length of the buffer at pbAuthenticatorId; set both together.
        struct.set(cbAuthenticatorId$LAYOUT, cbAuthenticatorId$OFFSET, fieldValue);
    }

    private static final AddressLayout pbAuthenticatorId$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbAuthenticatorId"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PBYTE pbAuthenticatorId
     * }
     */
    public static final AddressLayout pbAuthenticatorId$layout() {
        return pbAuthenticatorId$LAYOUT;
    }

    private static final long pbAuthenticatorId$OFFSET = $LAYOUT.byteOffset(groupElement("pbAuthenticatorId"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PBYTE pbAuthenticatorId
     *}
     */
    public static final long pbAuthenticatorId$offset() {
        return pbAuthenticatorId$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PBYTE pbAuthenticatorId
     *}
     */
    public static MemorySegment pbAuthenticatorId(MemorySegment struct) {
        return struct.get(pbAuthenticatorId$LAYOUT, pbAuthenticatorId$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PBYTE pbAuthenticatorId
     *}
     */
    public static void pbAuthenticatorId(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pbAuthenticatorId$LAYOUT, pbAuthenticatorId$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // The offset is index × sizeof(); index 3 starts at 3 × sizeof() bytes into array. No
        // length is given, so the slice runs to the end of array and also covers every later
        // element. A negative index, or one past the end, throws IndexOutOfBoundsException. The
        // multiplication is not checked for overflow.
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
        // The segment is sized and aligned by layout(), so the pointer fields land on 8-byte
        // boundaries. Whether the memory starts zeroed depends on the allocator.
        return allocator.allocate(layout());
    }

    /**
     * Allocate an array of size {@code elementCount} using {@code allocator}.
     * The returned segment has size {@code elementCount * layout().byteSize()}.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        // sequenceLayout throws IllegalArgumentException for a negative elementCount, or when
        // elementCount × sizeof() overflows long. An elementCount of 0 yields an empty segment.
        // Elements lie back to back because the layout ends on a pointer, so its size is already a
        // multiple of its 8-byte alignment.
        return allocator.allocate(MemoryLayout.sequenceLayout(elementCount, layout()));
    }

    /**
     * Reinterprets {@code addr} using target {@code arena} and {@code cleanup} (if any).
     * The returned segment has size {@code layout().byteSize()}
     */
    public static MemorySegment reinterpret(MemorySegment addr, Arena arena, Consumer<MemorySegment> cleanup) {
        // Covers exactly one struct.
        return reinterpret(addr, 1, arena, cleanup);
    }

    /**
     * Reinterprets {@code addr} using target {@code arena} and {@code cleanup} (if any).
     * The returned segment has size {@code elementCount * layout().byteSize()}
     */
    public static MemorySegment reinterpret(MemorySegment addr, long elementCount, Arena arena, Consumer<MemorySegment> cleanup) {
        // reinterpret only changes how many bytes Java lets through. It does not check that native
        // memory really holds elementCount structs at addr, so the count must match what the
        // native side provided. It is a restricted method, so without native access enabled for
        // the caller the JVM warns or refuses. The product elementCount × sizeof() wraps silently
        // on overflow, and a negative result makes reinterpret throw. The returned segment is
        // usable only while arena is open. cleanup, which may be null, runs when arena closes.
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }
}
