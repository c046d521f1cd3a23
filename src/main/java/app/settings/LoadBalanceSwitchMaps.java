/*
 * Static tables filled once at class initialization that turn an enum constant's position into a
 * small case number starting at 1, with 0 for any position left unset. Each entry is written
 * inside its own try block catching NoSuchFieldError, so a constant missing from the enum at run
 * time leaves its slot 0 instead of failing class loading.
 */
package app.settings;

import app.editor.ContentFormat;
import com.CalreZa.KLNEKit.Configurations.Rules.KLLoadBalanceStrategy;
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType;

public abstract class LoadBalanceSwitchMaps {
    public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLLoadBalanceStrategy;
    public static final int[] $SwitchMap$app$editor$ContentFormat;

    static {
        int[] loadBalanceMap = new int[KLLoadBalanceStrategy.values().length];
        try {
            // Example: StickySessions maps to 2, ConsistentHashing to 1, and every other strategy
            // to 0.
            loadBalanceMap[KLLoadBalanceStrategy.ConsistentHashing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            loadBalanceMap[KLLoadBalanceStrategy.StickySessions.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLLoadBalanceStrategy = loadBalanceMap;
        // Unlike the other tables, this one is filled at fixed positions rather than ordinals:
        // position 1 gets 1, position 2 gets 2 and position 0 gets 3.
        int[] formatMap = new int[ContentFormat.values().length];
        try {
            formatMap[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ContentFormat plain = ContentFormat.PLAIN;
            formatMap[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ContentFormat plain = ContentFormat.PLAIN;
            formatMap[0] = 3;
        } catch (NoSuchFieldError e) {}
        // Numbers policy group types URLTest 1 through External 8, an order that differs from
        // PolicyGroupTypeSwitchMap.
        int[] policyGroupMap = new int[KLPolicyGroupType.values().length];
        try {
            policyGroupMap[KLPolicyGroupType.URLTest.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            policyGroupMap[KLPolicyGroupType.Fallback.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            policyGroupMap[KLPolicyGroupType.SSID.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            policyGroupMap[KLPolicyGroupType.LoadBalance.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            policyGroupMap[KLPolicyGroupType.Relay.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            policyGroupMap[KLPolicyGroupType.Select.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            policyGroupMap[KLPolicyGroupType.Unknown.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            policyGroupMap[KLPolicyGroupType.External.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // The fields are assigned only after their arrays are filled, and class initialization
        // completes before any thread reads them.
        $SwitchMap$app$editor$ContentFormat = formatMap;
    }
}
