package com.github.tallanex.warden.util;

/**
 * Gives each class its {@link System.Logger}.
 */
public final class Log {
    private Log() {
        throw new AssertionError("No instances");
    }

    public static System.Logger get(Class<?> type) {
        return System.getLogger(type.getName());
    }
}
