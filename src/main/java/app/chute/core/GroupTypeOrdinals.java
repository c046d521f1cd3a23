/*
 * Builds, once at class load, a table from each KLPolicyGroupType ordinal to a case number 1 to 8,
 * so callers can switch on small ints. Each store catches NoSuchFieldError, so a constant absent
 * at run time leaves its slot at 0 and class setup still completes.
 */
package app.chute.core;

import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType;

/**
 * Lookup table from {@link KLPolicyGroupType} ordinals to switch case numbers.
 */
public abstract class GroupTypeOrdinals {
    /**
     * Indexed by ordinal; a value of 0 means the constant has no case number.
     */
    public static final int[] policyGroupTypes;

    static {
        int[] coreStates = new int[CoreState.values().length];
        try {
            coreStates[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CoreStateCompanion companion = CoreState.companion;
            coreStates[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CoreStateCompanion companion = CoreState.companion;
            coreStates[2] = 3;
        } catch (NoSuchFieldError e) {}
        // Sized by values().length so every ordinal has a slot, defaulting to 0.
        int[] groupTypes = new int[KLPolicyGroupType.values().length];
        try {
            groupTypes[KLPolicyGroupType.Select.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypes[KLPolicyGroupType.URLTest.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypes[KLPolicyGroupType.Fallback.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypes[KLPolicyGroupType.SSID.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypes[KLPolicyGroupType.LoadBalance.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypes[KLPolicyGroupType.Relay.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypes[KLPolicyGroupType.External.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            groupTypes[KLPolicyGroupType.Unknown.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // Assigned only after every store has been attempted, so readers see the whole table.
        policyGroupTypes = groupTypes;
    }
}
