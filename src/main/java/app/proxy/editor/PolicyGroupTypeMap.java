/*
 * Maps each KLPolicyGroupType to a case number from 1 to 8 in a table indexed by ordinal, filled
 * once at class load: Select 1, URLTest 2, Fallback 3, LoadBalance 4, Relay 5, SSID 6, Unknown 7,
 * External 8. A constant absent from this list reads 0. So does a listed constant whose field is
 * missing at runtime, because the caught NoSuchFieldError skips its write.
 */
package app.proxy.editor;

import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType;

public abstract class PolicyGroupTypeMap {
    public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLPolicyGroupType;

    static {
        int[] ordinals = new int[KLPolicyGroupType.values().length];
        try {
            ordinals[KLPolicyGroupType.Select.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLPolicyGroupType.URLTest.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLPolicyGroupType.Fallback.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLPolicyGroupType.LoadBalance.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLPolicyGroupType.Relay.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLPolicyGroupType.SSID.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLPolicyGroupType.Unknown.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLPolicyGroupType.External.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLPolicyGroupType = ordinals;
    }
}
