/*
 * Builds lookup tables at class load that turn enum values into small case numbers: one for
 * load-balance strategies and one for ValueFormat. Each table is an int array with one slot per
 * enum constant. A slot that is never written reads as 0, which callers can treat as matching no
 * case. Each write sits in its own try block, so a NoSuchFieldError for a missing constant leaves
 * that slot at 0 instead of failing class initialization.
 */
package app.proxy.editor;

import com.CalreZa.KLNEKit.Configurations.Rules.KLLoadBalanceStrategy;
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType;

import app.editor.ValueFormat;

public abstract class EnumMappings {
    public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLLoadBalanceStrategy;
    public static final int[] $SwitchMap$ef$ValueFormat;

    static {
        int[] loadBalanceOrdinals = new int[KLLoadBalanceStrategy.values().length];
        try {
            // ConsistentHashing maps to 1 and StickySessions to 2; every other strategy reads 0.
            loadBalanceOrdinals[KLLoadBalanceStrategy.ConsistentHashing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            loadBalanceOrdinals[KLLoadBalanceStrategy.StickySessions.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLLoadBalanceStrategy = loadBalanceOrdinals;
        // Ordinal table for ValueFormat.
        int[] formatOrdinals = new int[ValueFormat.values().length];
        try {
            formatOrdinals[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ValueFormat plain = ValueFormat.PLAIN;
            formatOrdinals[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ValueFormat plain = ValueFormat.PLAIN;
            formatOrdinals[0] = 3;
        } catch (NoSuchFieldError e) {}
        int[] groupTypeOrdinals = new int[KLPolicyGroupType.values().length];
        try {
            groupTypeOrdinals[KLPolicyGroupType.URLTest.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypeOrdinals[KLPolicyGroupType.Fallback.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypeOrdinals[KLPolicyGroupType.SSID.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypeOrdinals[KLPolicyGroupType.LoadBalance.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypeOrdinals[KLPolicyGroupType.Relay.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypeOrdinals[KLPolicyGroupType.Select.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypeOrdinals[KLPolicyGroupType.Unknown.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypeOrdinals[KLPolicyGroupType.External.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$ef$ValueFormat = formatOrdinals;
    }
}
