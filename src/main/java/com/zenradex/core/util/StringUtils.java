/*
 * Static helpers for blank checks and text layout, with no state.
 */
package com.zenradex.core.util;

public class StringUtils {

    public static boolean isNullOrWhitespace(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String makeSpaces(int count) {
        // count must not be negative, since the StringBuilder constructor throws for a negative
        // capacity.
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++)
            builder.append(' ');
        return builder.toString();
    }

    /**
     * The 1-based line of text that holds the character at index.
     */
    public static int getSelectionLineNumber(String text, int index) {
        int line = 1;
        int end = Math.min(index, text.length());
        for (int i = 0; i < end; i++) {
            if (text.charAt(i) == '\n')
                line++;
        }
        return line;
    }
}
