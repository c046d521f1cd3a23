package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import app.util2.z6_2;

import vh.EnumEntries;

public enum KLTailscaleRelayBindState {
    Idle,
    BindSent,
    AnswerSent,
    Bound,
    Failed;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = z6_2.a(values());
    }

    private KLTailscaleRelayBindState() {
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
