package com.crm.rely.backend.util;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * The value as text, or an empty string for null.
     */
    public static String getEmpty(Object value) {
        return value == null ? "" : value.toString();
    }
}
