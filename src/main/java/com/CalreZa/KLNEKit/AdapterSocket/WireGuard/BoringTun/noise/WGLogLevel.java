/*
 * Declares four log levels from ERROR to DEBUG; getEntries() returns them in that order from a
 * list built once.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WGLogLevel {
    ERROR,
    WARNING,
    INFO,
    DEBUG;

    private static final EnumEntries<WGLogLevel> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<WGLogLevel> getEntries() {
        return entries;
    }
}
