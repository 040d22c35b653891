/*
 * A substring test with an optional case-insensitive mode.
 */
package text;

public final class TextMatching {
    private TextMatching() {}

    /** Whether text contains other; bit 2 of mask means ignoreCase was left at its default (false). */
    public static boolean containsText(String text, String other, boolean ignoreCase, int mask) {
        // Example: a mask of 2 or 3 forces a case-sensitive match even when true is passed.
        if ((mask & 2) != 0) {
            ignoreCase = false;
        }
        // toLowerCase uses the default locale.
        return ignoreCase ? text.toLowerCase().contains(other.toLowerCase()) : text.contains(other);
    }
}
