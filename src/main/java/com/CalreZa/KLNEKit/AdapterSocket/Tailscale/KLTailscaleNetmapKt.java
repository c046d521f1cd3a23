/*
 * Converts address text to raw bytes: dotted IPv4 text to four bytes and IPv6 text to sixteen,
 * returning null when the text does not parse. It also tells IPv4 CIDR text apart by its dot.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

import java.net.InetAddress;
import java.util.List;

public final class KLTailscaleNetmapKt {
    static final byte[] ipv4ToBytes(String address) {
        String[] separators = new String[]{"."};
        int index = 0;
        List parts = StringsKt.split(address, separators, false, 0);
        if (parts.size() != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        while (index < 4) {
            Integer octet = StringsKt.toIntOrNull((String)parts.get(index));
            if (octet == null) {
                return null;
            }
            bytes[index] = (byte)octet.intValue();
            ++index;
        }
        return bytes;
    }

    static final byte[] ipv6ToBytes(String address) {
        Object result;
        try {
            result = InetAddress.getByName(address);
        }
        catch (Throwable throwable) {
            result = ResultKt.createFailure(throwable);
        }
        // A failed lookup is wrapped as a failure value and treated as no address.
        boolean failed = result instanceof Result.Failure;
        InetAddress resolved = (InetAddress)(failed ? null : result);
        if (resolved == null) {
            return null;
        }
        // Only a 16-byte result is returned, so IPv4 text, or an IPv4-mapped form that Java turns
        // into a 4-byte address, yields null.
        return resolved.getAddress().length == 16 ? resolved.getAddress() : null;
    }

    static final boolean isIPv4CIDR(String cidr) {
        return StringsKt.contains(cidr, ".", false);
    }
}
