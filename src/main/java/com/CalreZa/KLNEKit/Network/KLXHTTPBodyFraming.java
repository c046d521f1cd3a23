/*
 * How the end of an XHTTP body is found: no body, a fixed length, chunked encoding, or reading
 * until the connection closes.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLXHTTPBodyFraming {

    None,
    Length,
    Chunked,
    UntilClose;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
