/*
 * Recognises address-in-use failures by scanning a throwable and each of its causes for known
 * error texts.
 */
package com.CalreZa.KLNEKit.ProxyServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class KLProxyServerKt {
    private static final int MAX_BIND_ATTEMPTS = 20;

    public static final boolean isAddressInUseError(Throwable e) {
        // Matching is a case-insensitive substring search, so a message such as "bind failed:
        // eaddrinuse" matches the first marker.
        List markers = CollectionsKt.listOf(new String[]{"EADDRINUSE", "Address already in use", "Address in use"});
        ArrayList seen = new ArrayList();
        // Walk the cause chain; a throwable seen before means a cycle
        while(e != null) {
            // The comparison uses == identity rather than equals, and meeting an already visited
            // throwable ends the scan with false.
            if(!seen.isEmpty()) {
                for(Object o: seen) {
                    if(((Throwable)o) == e) {
                        return false;
                    }
                }
            }
            seen.add(e);
            String message = e.getMessage();
            if(message != null && !markers.isEmpty()) {
                Iterator it = markers.iterator();
                while(it.hasNext()) {
                    if(StringsKt.contains(message, ((String)it.next()), true)) {
                        return true;
                    }
                }
            }
            // A null message only skips to the cause; a null cause ends the loop with false.
            e = e.getCause();
        }
        return false;
    }
}
