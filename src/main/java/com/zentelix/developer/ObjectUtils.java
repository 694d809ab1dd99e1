package com.zentelix.developer;

/**
 * Null-safe comparisons.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        // a's equals decides when a is not null.
        return a == null ? b == null : a.equals(b);
    }
}
