/*
 * Stand-in for webauthn.dll, the Windows WebAuthn API, built here as libwebauthn.so so that the
 * unchanged WindowsAuthenticator loads it with System.loadLibrary("webauthn").
 *
 * It does the real work of two authenticators, each holding a P-256 key made when the stand-in is
 * built (authenticator-1.pem and authenticator-2.pem beside the library): the first verifies the
 * user, the second is a security key that cannot. The combined prompt (no authenticator id) answers
 * with the first authenticator that holds an allowed credential, or the first one when the allow
 * list is empty. As webauthn.h says, the global hmac-secret salt is taken as a PRF input and turned
 * into SHA-256("WebAuthn PRF" || 0x00 || value) before the HMAC, unless dwFlags holds
 * WEBAUTHN_AUTHENTICATOR_HMAC_SECRET_VALUES_FLAG, when it is used as given. The structs are laid
 * out as the _WEBAUTHN_* binding classes say (a DWORD is 32 bits, pointers are 64 bits).
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <libgen.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/core_names.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pem.h>
#include <openssl/sha.h>

typedef uint32_t DWORD;
typedef int32_t HRESULT;
typedef uint16_t WCHAR;

#define S_OK ((HRESULT) 0)
#define NTE_NOT_FOUND ((HRESULT) 0x80090011)
#define NTE_INVALID_PARAMETER ((HRESULT) 0x80090027)
#define NTE_NOT_SUPPORTED ((HRESULT) 0x80090029)

#define UV_REQUIRED 1
#define UV_DISCOURAGED 3
#define FLAG_UP 0x01
#define FLAG_UV 0x04
#define HMAC_SECRET_VALUES_FLAG 0x00100000

typedef struct { DWORD dwVersion; DWORD cbClientDataJSON; uint8_t *pbClientDataJSON; const WCHAR *pwszHashAlgId; } CLIENT_DATA;
typedef struct { DWORD dwVersion; DWORD cbId; uint8_t *pbId; const WCHAR *pwszCredentialType; } CREDENTIAL;
typedef struct { DWORD cCredentials; CREDENTIAL *pCredentials; } CREDENTIALS;
typedef struct { DWORD cExtensions; void *pExtensions; } EXTENSIONS;
typedef struct { DWORD cbFirst; uint8_t *pbFirst; DWORD cbSecond; uint8_t *pbSecond; } HMAC_SECRET_SALT;
typedef struct { HMAC_SECRET_SALT *pGlobalHmacSalt; DWORD cCredWithHmacSecretSaltList; void *pCredWithHmacSecretSaltList; } HMAC_SECRET_SALT_VALUES;

typedef struct {
    DWORD dwVersion;
    DWORD dwTimeoutMilliseconds;
    CREDENTIALS CredentialList;
    EXTENSIONS Extensions;
    DWORD dwAuthenticatorAttachment;
    DWORD dwUserVerificationRequirement;
    DWORD dwFlags;
    const WCHAR *pwszU2fAppId;
    int32_t *pbU2fAppId;
    void *pCancellationId;
    void *pAllowCredentialList;
    DWORD dwCredLargeBlobOperation;
    DWORD cbCredLargeBlob;
    uint8_t *pbCredLargeBlob;
    HMAC_SECRET_SALT_VALUES *pHmacSecretSaltValues;
    int32_t bBrowserInPrivateMode;
    void *pLinkedDevice;
    int32_t bAutoFill;
    DWORD cbJsonExt;
    uint8_t *pbJsonExt;
    DWORD cCredentialHints;
    const WCHAR **ppwszCredentialHints;
    const WCHAR *pwszRemoteWebOrigin;
    DWORD cbPublicKeyCredentialRequestOptionsJSON;
    uint8_t *pbPublicKeyCredentialRequestOptionsJSON;
    DWORD cbAuthenticatorId;
    uint8_t *pbAuthenticatorId;
} GET_ASSERTION_OPTIONS;

typedef struct {
    DWORD dwVersion;
    DWORD cbAuthenticatorData;
    uint8_t *pbAuthenticatorData;
    DWORD cbSignature;
    uint8_t *pbSignature;
    CREDENTIAL Credential;
    DWORD cbUserId;
    uint8_t *pbUserId;
    EXTENSIONS Extensions;
    DWORD cbCredLargeBlob;
    uint8_t *pbCredLargeBlob;
    DWORD dwCredLargeBlobStatus;
    HMAC_SECRET_SALT *pHmacSecret;
    DWORD dwUsedTransport;
    DWORD cbUnsignedExtensionOutputs;
    uint8_t *pbUnsignedExtensionOutputs;
    DWORD cbClientDataJSON;
    uint8_t *pbClientDataJSON;
    DWORD cbAuthenticationResponseJSON;
    uint8_t *pbAuthenticationResponseJSON;
} ASSERTION;

typedef struct {
    DWORD dwVersion;
    DWORD cbAuthenticatorId;
    uint8_t *pbAuthenticatorId;
    const WCHAR *pwszAuthenticatorName;
    DWORD cbAuthenticatorLogo;
    uint8_t *pbAuthenticatorLogo;
    int32_t bLocked;
} AUTHENTICATOR_DETAILS;

typedef struct { DWORD cAuthenticatorDetails; AUTHENTICATOR_DETAILS **ppAuthenticatorDetails; } AUTHENTICATOR_DETAILS_LIST;

typedef struct {
    const char *key_file;
    const char *id;
    const char *name;
    const char *user_id;
    int user_verifying;
    uint32_t counter;
    EVP_PKEY *key;
    uint8_t credential_id[16];
    uint8_t hmac_key[32];
} authenticator;

static authenticator authenticators[] = {
    {"authenticator-1.pem", "authenticator-1", "Stand-in platform authenticator", "user-1", 1},
    {"authenticator-2.pem", "authenticator-2", "Stand-in security key", "user-2", 0},
};
#define AUTHENTICATOR_COUNT 2

static WCHAR *wide(const char *text) {
    size_t length = strlen(text);
    WCHAR *out = calloc(length + 1, sizeof(WCHAR));
    for (size_t i = 0; i < length; i++) {
        out[i] = (unsigned char) text[i];
    }
    return out;
}

static int wide_equals(const WCHAR *value, const char *text) {
    size_t i = 0;
    for (; text[i] != 0; i++) {
        if (value[i] != (unsigned char) text[i]) {
            return 0;
        }
    }
    return value[i] == 0;
}

static uint8_t *copy(const void *data, size_t length) {
    uint8_t *out = malloc(length ? length : 1);
    memcpy(out, data, length);
    return out;
}

/* Loads each authenticator's key from the PEM file beside this library, once. */
static int load_keys(void) {
    static int loaded;
    if (loaded) {
        return 1;
    }
    Dl_info info;
    if (!dladdr((void *) load_keys, &info)) {
        return 0;
    }
    char path[PATH_MAX];
    snprintf(path, sizeof path, "%s", info.dli_fname);
    char *dir = dirname(path);
    for (int i = 0; i < AUTHENTICATOR_COUNT; i++) {
        authenticator *a = &authenticators[i];
        char file[PATH_MAX];
        snprintf(file, sizeof file, "%s/%s", dir, a->key_file);
        FILE *in = fopen(file, "r");
        if (in == NULL) {
            return 0;
        }
        a->key = PEM_read_PrivateKey(in, NULL, NULL, NULL);
        fclose(in);
        if (a->key == NULL) {
            return 0;
        }
        uint8_t point[65];
        size_t point_length = 0;
        EVP_PKEY_get_octet_string_param(a->key, OSSL_PKEY_PARAM_PUB_KEY, point, sizeof point, &point_length);
        uint8_t digest[32];
        SHA256(point, point_length, digest);
        memcpy(a->credential_id, digest, sizeof a->credential_id);
        BIGNUM *secret = NULL;
        EVP_PKEY_get_bn_param(a->key, OSSL_PKEY_PARAM_PRIV_KEY, &secret);
        uint8_t scalar[32];
        BN_bn2binpad(secret, scalar, sizeof scalar);
        BN_free(secret);
        SHA256(scalar, sizeof scalar, a->hmac_key);
    }
    loaded = 1;
    return 1;
}

DWORD WebAuthNGetApiVersionNumber(void) {
    return 9;
}

HRESULT WebAuthNGetAuthenticatorList(const void *options, AUTHENTICATOR_DETAILS_LIST **list) {
    (void) options;
    if (list == NULL) {
        return NTE_INVALID_PARAMETER;
    }
    AUTHENTICATOR_DETAILS_LIST *out = calloc(1, sizeof *out);
    out->cAuthenticatorDetails = AUTHENTICATOR_COUNT;
    out->ppAuthenticatorDetails = calloc(AUTHENTICATOR_COUNT, sizeof(AUTHENTICATOR_DETAILS *));
    for (int i = 0; i < AUTHENTICATOR_COUNT; i++) {
        AUTHENTICATOR_DETAILS *details = calloc(1, sizeof *details);
        details->dwVersion = 1;
        details->cbAuthenticatorId = strlen(authenticators[i].id);
        details->pbAuthenticatorId = copy(authenticators[i].id, details->cbAuthenticatorId);
        details->pwszAuthenticatorName = wide(authenticators[i].name);
        out->ppAuthenticatorDetails[i] = details;
    }
    *list = out;
    return S_OK;
}

void WebAuthNFreeAuthenticatorList(AUTHENTICATOR_DETAILS_LIST *list) {
    if (list == NULL) {
        return;
    }
    for (DWORD i = 0; i < list->cAuthenticatorDetails; i++) {
        free(list->ppAuthenticatorDetails[i]->pbAuthenticatorId);
        free((void *) list->ppAuthenticatorDetails[i]->pwszAuthenticatorName);
        free(list->ppAuthenticatorDetails[i]);
    }
    free(list->ppAuthenticatorDetails);
    free(list);
}

/* Whether the allow list is empty or holds the authenticator's credential. */
static int holds_allowed(const authenticator *a, const GET_ASSERTION_OPTIONS *options) {
    for (DWORD i = 0; i < options->CredentialList.cCredentials; i++) {
        const CREDENTIAL *credential = &options->CredentialList.pCredentials[i];
        if (credential->cbId == sizeof a->credential_id
                && memcmp(credential->pbId, a->credential_id, sizeof a->credential_id) == 0) {
            return 1;
        }
    }
    return options->CredentialList.cCredentials == 0;
}

static const EVP_MD *hash_algorithm(const WCHAR *name) {
    if (name == NULL || wide_equals(name, "SHA-256")) {
        return EVP_sha256();
    }
    if (wide_equals(name, "SHA-384")) {
        return EVP_sha384();
    }
    if (wide_equals(name, "SHA-512")) {
        return EVP_sha512();
    }
    return NULL;
}

HRESULT WebAuthNAuthenticatorGetAssertion(void *hWnd, const WCHAR *rp_id, const CLIENT_DATA *client_data,
                                          const GET_ASSERTION_OPTIONS *options, ASSERTION **result) {
    (void) hWnd;
    if (rp_id == NULL || client_data == NULL || options == NULL || result == NULL || !load_keys()) {
        return NTE_INVALID_PARAMETER;
    }
    authenticator *a = NULL;
    int pinned = options->dwVersion >= 9 && options->cbAuthenticatorId > 0;
    for (int i = 0; i < AUTHENTICATOR_COUNT && a == NULL; i++) {
        if (pinned ? options->cbAuthenticatorId == strlen(authenticators[i].id)
                && memcmp(options->pbAuthenticatorId, authenticators[i].id, options->cbAuthenticatorId) == 0
                : holds_allowed(&authenticators[i], options)) {
            a = &authenticators[i];
        }
    }
    if (a == NULL) {
        return NTE_NOT_FOUND;
    }
    const EVP_MD *md = hash_algorithm(client_data->pwszHashAlgId);
    if (md == NULL) {
        return NTE_INVALID_PARAMETER;
    }
    uint8_t client_data_hash[EVP_MAX_MD_SIZE];
    unsigned int hash_length = 0;
    EVP_Digest(client_data->pbClientDataJSON, client_data->cbClientDataJSON, client_data_hash, &hash_length, md, NULL);

    if (!holds_allowed(a, options)) {
        return NTE_NOT_FOUND;
    }
    if (options->dwUserVerificationRequirement == UV_REQUIRED && !a->user_verifying) {
        return NTE_NOT_SUPPORTED;
    }

    /* The rp id is UTF-16; an rp id is ASCII, so each unit narrows to one byte. */
    char rp[256];
    size_t rp_length = 0;
    while (rp_id[rp_length] != 0 && rp_length < sizeof rp - 1) {
        rp[rp_length] = (char) rp_id[rp_length];
        rp_length++;
    }
    uint8_t authenticator_data[37];
    SHA256((const uint8_t *) rp, rp_length, authenticator_data);
    authenticator_data[32] = FLAG_UP;
    if (a->user_verifying && options->dwUserVerificationRequirement != UV_DISCOURAGED) {
        authenticator_data[32] |= FLAG_UV;
    }
    uint32_t counter = ++a->counter;
    authenticator_data[33] = counter >> 24;
    authenticator_data[34] = counter >> 16;
    authenticator_data[35] = counter >> 8;
    authenticator_data[36] = counter;

    uint8_t signed_data[sizeof authenticator_data + EVP_MAX_MD_SIZE];
    memcpy(signed_data, authenticator_data, sizeof authenticator_data);
    memcpy(signed_data + sizeof authenticator_data, client_data_hash, hash_length);
    uint8_t signature[128];
    size_t signature_length = sizeof signature;
    EVP_MD_CTX *context = EVP_MD_CTX_new();
    int signed_ok = EVP_DigestSignInit(context, NULL, EVP_sha256(), NULL, a->key) == 1
            && EVP_DigestSign(context, signature, &signature_length, signed_data,
                              sizeof authenticator_data + hash_length) == 1;
    EVP_MD_CTX_free(context);
    if (!signed_ok) {
        return NTE_INVALID_PARAMETER;
    }

    ASSERTION *out = calloc(1, sizeof *out);
    out->dwVersion = 3;
    out->cbAuthenticatorData = sizeof authenticator_data;
    out->pbAuthenticatorData = copy(authenticator_data, sizeof authenticator_data);
    out->cbSignature = signature_length;
    out->pbSignature = copy(signature, signature_length);
    out->Credential.dwVersion = 1;
    out->Credential.cbId = sizeof a->credential_id;
    out->Credential.pbId = copy(a->credential_id, sizeof a->credential_id);
    out->Credential.pwszCredentialType = wide("public-key");
    out->cbUserId = strlen(a->user_id);
    out->pbUserId = copy(a->user_id, out->cbUserId);
    if (options->dwVersion >= 6 && options->pHmacSecretSaltValues != NULL
            && options->pHmacSecretSaltValues->pGlobalHmacSalt != NULL) {
        const HMAC_SECRET_SALT *salt = options->pHmacSecretSaltValues->pGlobalHmacSalt;
        const uint8_t *value = salt->pbFirst;
        size_t value_length = salt->cbFirst;
        uint8_t derived[32];
        if (!(options->dwFlags & HMAC_SECRET_VALUES_FLAG)) {
            static const char label[] = "WebAuthn PRF"; /* sizeof takes its NUL as the 0x00 */
            EVP_MD_CTX *prf = EVP_MD_CTX_new();
            EVP_DigestInit_ex(prf, EVP_sha256(), NULL);
            EVP_DigestUpdate(prf, label, sizeof label);
            EVP_DigestUpdate(prf, value, value_length);
            EVP_DigestFinal_ex(prf, derived, NULL);
            EVP_MD_CTX_free(prf);
            value = derived;
            value_length = sizeof derived;
        }
        uint8_t output[32];
        unsigned int output_length = sizeof output;
        HMAC(EVP_sha256(), a->hmac_key, sizeof a->hmac_key, value, value_length, output, &output_length);
        out->pHmacSecret = calloc(1, sizeof(HMAC_SECRET_SALT));
        out->pHmacSecret->cbFirst = output_length;
        out->pHmacSecret->pbFirst = copy(output, output_length);
    }
    *result = out;
    return S_OK;
}

void WebAuthNFreeAssertion(ASSERTION *assertion) {
    if (assertion == NULL) {
        return;
    }
    free(assertion->pbAuthenticatorData);
    free(assertion->pbSignature);
    free(assertion->Credential.pbId);
    free((void *) assertion->Credential.pwszCredentialType);
    free(assertion->pbUserId);
    if (assertion->pHmacSecret != NULL) {
        free(assertion->pHmacSecret->pbFirst);
        free(assertion->pHmacSecret);
    }
    free(assertion);
}

const WCHAR *WebAuthNGetErrorName(HRESULT hr) {
    static WCHAR *not_allowed;
    static WCHAR *constraint;
    static WCHAR *unknown;
    if (not_allowed == NULL) {
        not_allowed = wide("NotAllowedError");
        constraint = wide("ConstraintError");
        unknown = wide("UnknownError");
    }
    switch (hr) {
        case NTE_NOT_FOUND:
            return not_allowed;
        case NTE_NOT_SUPPORTED:
            return constraint;
        default:
            return unknown;
    }
}
