package com.github.tallanex.warden;

/**
 * An authenticator a backend lists, which a caller can target by its handle.
 *
 * @param name   a name to show the user
 * @param handle the backend's handle for it
 */
public record Authenticator(String name, String handle) {
}
