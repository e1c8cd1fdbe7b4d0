package com.obnomex.util;

/**
 * Lenient parsing.
 */
public class Parse {

    /** The number in s, or def when s is no number. */
    public static int integer(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
