package com.github.tallanex.warden;

/**
 * The WebAuthn user verification requirement.
 */
public enum UserVerification {
    REQUIRED("required"),
    PREFERRED("preferred"),
    DISCOURAGED("discouraged");

    private final String wireValue;

    UserVerification(String wireValue) {
        this.wireValue = wireValue;
    }

    /**
     * The WebAuthn string for this requirement.
     */
    public String wireValue() {
        return wireValue;
    }
}
