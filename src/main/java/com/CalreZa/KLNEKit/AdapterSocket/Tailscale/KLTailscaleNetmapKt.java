package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import app.util2.z8_2;

import ki.n_2;
import ki.u_2;

import nh.k_2;

import java.net.InetAddress;
import java.util.List;

public final class KLTailscaleNetmapKt {
    static final byte[] ipv4ToBytes(String address) {
        String[] separators = new String[]{"."};
        int index = 0;
        List parts = n_2.f0(address, separators, 0, 6);
        if (parts.size() != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        while (index < 4) {
            Integer octet = u_2.x((String)parts.get(index));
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
            result = z8_2.e(throwable);
        }
        // A failed lookup is wrapped as a failure value and treated as no address.
        boolean failed = result instanceof k_2;
        byte[] none = null;
        InetAddress resolved = (InetAddress)(failed ? null : result);
        if (resolved == null) {
            return null;
        }
        return resolved.getAddress().length == 16 ? resolved.getAddress() : none;
    }

    static final boolean isIPv4CIDR(String cidr) {
        return n_2.A(cidr, ".", false);
    }
}
