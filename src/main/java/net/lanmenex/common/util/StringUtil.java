/*
 * Null-safe emptiness test: null and zero-length text both count as empty.
 */
package net.lanmenex.common.util;

public class StringUtil {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
