package com.CalreZa.KLNEKit.Manager;

import app.util2.ConvertersKt;

/**
 * These constants carry no field of their own; only their name and declaration order tell them
 * apart.
 */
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
    RuleNotification;  private static final enums.EnumEntryList $ENTRIES = ConvertersKt.wrapEntries(values());


    public static enums.EnumEntryList getEntries() {
        return $ENTRIES;
    }

}
