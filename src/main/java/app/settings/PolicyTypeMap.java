/*
 * Lookup table mapping each policy type's ordinal to a case number from 1 to 22, in the order the
 * constants are listed here. Code can switch on these numbers however the enum orders its
 * constants. Slots for constants not listed keep the default 0.
 */
package app.settings;

import com.CalreZa.KLNEKit.Configurations.KLPolicyType;

public abstract class PolicyTypeMap {
    public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$KLPolicyType;

    static {
        // Sized by the enum's current constant count, so every ordinal is a valid index.
        int[] map = new int[KLPolicyType.values().length];
        // Each assignment sits in its own try, so a constant missing from the enum at run time
        // raises NoSuchFieldError for that entry alone. The error is ignored, that slot stays 0,
        // and the remaining entries are still filled.
        try {
            map[KLPolicyType.Direct.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.Reject.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.HTTP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.HTTPS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.SOCKS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.SOCKSTLS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.SS.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.SSR.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.Trojan.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.VMess.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.VLESS.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.SSH.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.AnyTLS.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.TUIC.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.Hysteria2.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.WireGuard.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.AmneziaWG.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.ShadowTLS.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.MASQUE.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.Tailscale.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.Mono.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyType.MonoLite.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        // Assigned once after every entry has been tried; for example, Direct maps to 1 and
        // MonoLite to 22.
        $SwitchMap$com$CalreZa$KLNEKit$Configurations$KLPolicyType = map;
    }
}
