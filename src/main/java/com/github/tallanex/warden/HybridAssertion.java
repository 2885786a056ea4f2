package com.github.tallanex.warden;

/**
 * A running hybrid (caBLE) assertion. Its listener receives the outcome.
 */
public interface HybridAssertion extends AutoCloseable {
    /**
     * Cancels the assertion; the listener hears nothing more of it.
     */
    @Override
    void close();
}
