/*
 * Packs a time, an int code and three object slots so that one of three unrelated static calls can
 * run later from invoke(): a negative DNS cache entry, a rule set match or a multiplexed frame
 * send. Each constructor gives the slots different meanings, so a slot's type is known only from
 * kind.
 */
package com.CalreZa.KLNEKit.DNS;

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;
import com.CalreZa.KLNEKit.Manager.KLRuleSetManager;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMultiplexConnection;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxFrameType;

import di.a_2;

public final class UpstreamQueryTask implements a_2 {
    // Selects which call invoke() makes.
    public final int kind;
    public final Object subject;
    public final Object data;
    public final Object extra;
    public final long time;
    public final int code;

    /**
     * Kind 2: subject is the connection, data the payload bytes and extra the frame type.
     */
    public UpstreamQueryTask(KLMultiplexConnection connection, byte[] data, long time, int code, KLMuxFrameType frameType) {
        this.kind = 2;
        this.subject = connection;
        this.data = data;
        this.time = time;
        this.code = code;
        this.extra = frameType;
    }

    /**
     * Kind 1: the manager sits in extra and the rule in data, and invoke() reorders them so the
     * manager is passed first.
     */
    public UpstreamQueryTask(KLRuleSetManager ruleSetManager, String name, KLRule rule, long time, int code) {
        this.kind = 1;
        this.extra = ruleSetManager;
        this.subject = name;
        this.data = rule;
        this.time = time;
        this.code = code;
    }

    /**
     * Kind 0: data holds raw bytes and extra holds the second String.
     */
    public UpstreamQueryTask(long time, String name, int code, byte[] data, String text) {
        this.kind = 0;
        this.time = time;
        this.subject = name;
        this.code = code;
        this.data = data;
        this.extra = text;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        long time = this.time;
        Object extra = this.extra;
        Object data = this.data;
        int code = this.code;
        Object subject = this.subject;
        switch (kind) {
            case 0:
                return KLDNSManager.cacheNegativeRecord2(time, (String) subject, code, (byte[]) data, (String) extra);
            case 1:
                return KLRuleSetManager.matchRuleSet((KLRuleSetManager) extra, (String) subject, (KLRule) data, time, code);
            default:
                return KLMultiplexConnection.sendMuxFrame((KLMultiplexConnection) subject, (byte[]) data, time, code, (KLMuxFrameType) extra);
        }
    }
}
