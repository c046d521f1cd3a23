/*
 * Five dataless stream states; getEntries returns them in declaration order, IDLE first and CLOSED
 * last.
 */
package com.CalreZa.KLNEKit.SSL;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


public enum KLHTTP2StreamState {
    IDLE,
    OPEN,
    HALF_CLOSED_LOCAL,
    HALF_CLOSED_REMOTE,
    CLOSED;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
