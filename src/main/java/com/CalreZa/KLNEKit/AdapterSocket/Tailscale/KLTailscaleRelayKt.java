/*
 * Relay helpers: capability name constants, parsing a 64-character hex string into 32 bytes,
 * turning an address into host text with IPv4-mapped IPv6 shown in dotted form, and a millisecond
 * clock taken from System.nanoTime.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;

public final class KLTailscaleRelayKt {
    public static final String KLTailscaleRelayCapability = "tailscale.com/cap/relay";
    public static final int KLTailscaleRelayCapabilityVersion = 121;
    public static final String KLTailscaleRelayTargetCapability = "tailscale.com/cap/relay-target";

    /**
     * Each byte comes from two hex digits, high first, so "1f" gives 0x1f; any length other than
     * 64 or any non-hex character returns null, and Character.digit accepts both upper and lower
     * case.
     */
    static final byte[] hexToBytes(String hex) {
        boolean wrongLength = hex.length() != 64;
        if (wrongLength) {
            return null;
        }
        byte[] bytes = new byte[32];
        int index = 0;
        while (index < 32) {
            int offset = index * 2;
            int high = Character.digit(hex.charAt(offset), 16);
            int low = Character.digit(hex.charAt(offset + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[index] = (byte)(low | high << 4);
            ++index;
        }
        return bytes;
    }

    static final String normalizedRelayHost(byte[] address) {
        // An IPv4-mapped IPv6 address (ten zero bytes, then 0xff 0xff) is shown in dotted form.
        boolean mappedIPv4;
        block8: {
            block7: {
                block6: {
                    // Bytes 0 to 9 are checked for zero; the first nonzero byte leaves the block
                    // as not mapped, and only if all ten are zero are bytes 10 and 11 read.
                    Iterable prefixIndices = RangesKt.until(0, 10);
                    boolean hasIndices = !(prefixIndices instanceof Collection) || !((Collection)prefixIndices).isEmpty();
                    if (hasIndices) {
                        Iterator iterator = prefixIndices.iterator();
                        while (iterator.hasNext()) {
                            if (address[((IntIterator)iterator).nextInt()] == 0) continue;
                            break block6;
                        }
                    }
                    if (address[10] != -1 || address[11] != -1) break block7;
                    mappedIPv4 = true;
                    break block8;
                }
                mappedIPv4 = false;
                break block8;
            }
            mappedIPv4 = false;
        }
        if (mappedIPv4) {
            return new StringBuilder().append(address[12] & 255).append(".").append(address[13] & 255).append(".").append(address[14] & 255).append(".").append(address[15] & 255).toString();
        }
        try {
            // getByAddress throws for any length other than 4 or 16 bytes, and that or any other
            // exception returns null.
            return InetAddress.getByAddress(address).getHostAddress();
        }
        catch (Exception exception) {
            return null;
        }
    }

    static final long nowUptimeMs() {
        // System.nanoTime is monotonic, so only differences between calls carry meaning; the value
        // does not track wall-clock time.
        return System.nanoTime() / 1000000;
    }
}
