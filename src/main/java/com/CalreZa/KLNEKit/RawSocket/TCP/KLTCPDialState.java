/*
 * Three dial states; getEntries hands back one Kotlin EnumEntries list built once from values(),
 * in declaration order.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP;

public enum KLTCPDialState {
    None,
    Unanswered,
    Answered;

    private static final kotlin.enums.EnumEntries<KLTCPDialState> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<KLTCPDialState> getEntries() {
        return ENTRIES;
    }
}
