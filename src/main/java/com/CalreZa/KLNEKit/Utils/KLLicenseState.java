/*
 * Six license states, each carrying an int code; getEntries returns them in declaration order.
 */
package com.CalreZa.KLNEKit.Utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLLicenseState {
    /**
     * Codes run 0 to 5 and now equal each constant's ordinal, but getCode reads the stored field,
     * so reordering the constants changes ordinals and leaves codes as they are.
     */
    VALID(0),
    NEEDS_UPGRADE(1),
    EXPIRED(2),
    CLOCK_ANOMALY(3),
    DEVICE_MISMATCH(4),
    INVALID(5);

    public static EnumEntries<KLLicenseState> getEntries() {
        EnumEntries<KLLicenseState> enumEntries = KLLicenseState.$ENTRIES;
        return enumEntries;
    }

    public final int getCode() {
        return this.code;
    }

    private KLLicenseState(int code) {
        this.code = code;
    }

    private final int code;
    private static final EnumEntries<KLLicenseState> $ENTRIES = EnumEntriesKt.enumEntries(KLLicenseState.values());
}
