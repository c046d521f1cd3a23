/*
 * Builds a table from each policy type's enum ordinal to a case number from 1 to 22, following the
 * order of the assignments below, so a switch can branch on a policy type through plain integers.
 * Constants that are not listed keep slot 0, which matches no case. The table is filled once, when
 * the class is first initialized, and the field is set only after every assignment has been tried.
 */
package app.proxy.editor;

import com.CalreZa.KLNEKit.Configurations.KLPolicyType;

public abstract class PolicyTypeMap {
    public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$KLPolicyType;

    static {
        // The size comes from values().length at runtime, so every ordinal of the enum that is
        // actually loaded has a slot.
        int[] is = new int[KLPolicyType.values().length];
        // Each assignment has its own try, so a missing constant leaves only its own slot at 0 and
        // the assignments after it still run.
        try {
            // Example: Direct is stored as 1 whatever its ordinal is, so a switch reading this
            // slot sees 1 even if the enum's declaration order differs.
            is[KLPolicyType.Direct.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.Reject.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.HTTP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.HTTPS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.SOCKS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.SOCKSTLS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.SS.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.SSR.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.Trojan.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.VMess.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.VLESS.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.SSH.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.AnyTLS.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.TUIC.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.Hysteria2.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.WireGuard.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.AmneziaWG.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.ShadowTLS.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.MASQUE.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.Tailscale.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.Mono.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLPolicyType.MonoLite.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        // The field is assigned only after all twenty-two slots have been tried, once class
        // initialization has run.
        $SwitchMap$com$CalreZa$KLNEKit$Configurations$KLPolicyType = is;
    }
}
