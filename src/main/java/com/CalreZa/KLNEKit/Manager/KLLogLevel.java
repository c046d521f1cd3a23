package com.CalreZa.KLNEKit.Manager;

import app.util2.ConvertersKt;

public enum KLLogLevel {
    /**
     * None takes 999, above all others, so it sits outside the 1 to 7 run from Fatal to
     * Developing.
     */
    None(999),
    Fatal(1),
    Warning(2),
    Notify(3),
    Info(4),
    Verbose(5),
    Developer(6),
    Developing(7);  private static final enums.EnumEntryList $ENTRIES = ConvertersKt.wrapEntries(values());
    private final int priority;


    KLLogLevel(int priority) {
        this.priority = priority;
    }

    public static enums.EnumEntryList getEntries() {
        return $ENTRIES;
    }

    public final int getPriority() {
        return this.priority;
    }

}
