package com.github.tallanex.warden;

import com.github.tallanex.warden.exception.PasskeyException;

/**
 * Receives the steps of a hybrid assertion, on the assertion's own worker thread.
 */
public interface HybridAssertionListener {
    /** The {@code FIDO:/} QR string the phone must scan. */
    void onQrCode(String qrCode);

    /** The phone's Bluetooth advertisement was found. */
    void onDeviceDetected();

    /** The tunnel to the phone is being opened. */
    void onConnecting();

    /** The phone returned its assertion. */
    void onAssertion(PasskeyAssertion assertion);

    /** The assertion failed. */
    void onFailure(PasskeyException exception);
}
