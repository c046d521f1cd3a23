/*
 * Ten kinds of reportable events, from mass connection failures to rule notifications. getEntries
 * returns them in declaration order.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLReportEventType {
    MassConnectionFailure,
    ServiceUnavailable,
    TrafficSurge,
    ConfigAutoUpdateFailed,
    PolicyGroupSwitch,
    TailscaleHomeDERPChanged,
    ExitIPChanged,
    TailscaleEvent,
    PathBlackhole,
    RuleNotification;  private static final EnumEntries<KLReportEventType> $ENTRIES = EnumEntriesKt.enumEntries(values());


    public static EnumEntries<KLReportEventType> getEntries() {
        return $ENTRIES;
    }

}
