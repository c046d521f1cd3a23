package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.text.CharsKt;

public final class KLSSIDSuspendKt {
    // Lenient boolean parser: skips leading whitespace and an optional sign; true for a leading
    // T/Y (any case) or a leading run of digits containing a non-zero digit.
    static boolean lenientBoolean(String value) {
        int position = 0;
        while (position < value.length() && CharsKt.isWhitespace(value.charAt(position))) {
            position++;
        }
        if (position < value.length() && (value.charAt(position) == '+' || value.charAt(position) == '-')) {
            position++;
        }
        // Empty, whitespace-only or sign-only input is false.
        if (position >= value.length()) {
            return false;
        }
        char firstChar = value.charAt(position);
        if (firstChar == 'T' || firstChar == 'Y' || firstChar == 't' || firstChar == 'y') {
            return true;
        }
        // Any other leading character, e.g. "no" or "abc", gives false.
        if (!Character.isDigit(value.charAt(position))) {
            return false;
        }
        while (position < value.length() && Character.isDigit(value.charAt(position))) {
            if (value.charAt(position) != '0') {
                return true;
            }
            position++;
        }
        // Only zeros before the first non-digit: "-000" and "0x1" are false, "007" is true at its
        // 7.
        return false;
    }
}
