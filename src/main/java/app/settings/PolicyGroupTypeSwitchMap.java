/*
 * Static table from each KLPolicyGroupType ordinal to a case number, Select 1 through External 8,
 * with 0 for any type not listed; a NoSuchFieldError for a missing constant just leaves its slot
 * 0.
 */
package app.settings;

import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType;

public abstract class PolicyGroupTypeSwitchMap {
    public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLPolicyGroupType;

    static {
        // Sized from values().length, so every ordinal of the enum as loaded has a slot.
        int[] map = new int[KLPolicyGroupType.values().length];
        try {
            map[KLPolicyGroupType.Select.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyGroupType.URLTest.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyGroupType.Fallback.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyGroupType.LoadBalance.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyGroupType.Relay.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyGroupType.SSID.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyGroupType.Unknown.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLPolicyGroupType.External.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // Published only after all eight entries are written.
        $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLPolicyGroupType = map;
    }
}
