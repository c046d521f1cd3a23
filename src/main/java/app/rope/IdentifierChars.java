package app.rope;

import java.util.Arrays;

public abstract class IdentifierChars {

    public static final int[] identifierPartBits;
    public static final int[] identifierStartBits;

    // One bit per UTF-16 char value
    static {
        // 2048 ints of 32 bits give 65536 bits, one per char; char i is bit i % 32 of word i / 32.
        identifierPartBits = new int[2048];
        identifierStartBits = new int[2048];
        Arrays.fill(identifierPartBits, 0);
        Arrays.fill(identifierStartBits, 0);
        // Tests single char values only, so supplementary code points reached through surrogate
        // pairs are not covered.
        for (int i = 0; i <= 65535; i++) {
            char c = (char) i;
            if (Character.isJavaIdentifierPart(c)) {
                identifierPartBits[i / 32] |= 1 << (i % 32);
            }
            if (Character.isJavaIdentifierStart(c)) {
                identifierStartBits[i / 32] |= 1 << (i % 32);
            }
        }
    }

    /**
     * Checks if a character is an ASCII letter, a-z or A-Z.
     * @param c char to check
     * @return is match
     */
    public static boolean isAsciiLetter(final char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

}
