/*
 * Packs a long, an int and three objects for one deferred call picked by mode: a DNS query
 * description, a rule refresh retry on a KLRuleSetManager, or a frame write to a
 * KLMultiplexConnection. Each constructor fixes mode to 0, 1 or 2 to match the types it stores, so
 * the casts in invoke() line up with what that constructor put in each slot.
 */
package com.CalreZa.KLNEKit.DNS;

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;
import com.CalreZa.KLNEKit.Manager.KLRuleSetManager;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMultiplexConnection;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxFrameType;

import ci.Thunk;

public final class DnsBytesTask implements Thunk {
    // 0 for the DNS manager, 1 for the rule set manager, any other value for a mux connection.
    public final int mode;
    public final long time;
    /**
     * Shared slot whose type depends on mode: a String in modes 0 and 1, the connection in mode 2.
     */
    public final Object target;
    public final int count;
    public final Object content;
    public final Object context;

    /**
     * Mode 0 form: each object argument is a String or byte[], read back by describeQuery in the
     * order time, target, count, content, context.
     */
    public DnsBytesTask(long time, String target, int count, byte[] content, String context) {
        this.mode = 0;
        this.time = time;
        this.target = target;
        this.count = count;
        this.content = content;
        this.context = context;
    }

    public DnsBytesTask(KLRuleSetManager context, String target, KLRule content, long time, int count) {
        this.mode = 1;
        this.context = context;
        this.target = target;
        this.content = content;
        this.time = time;
        this.count = count;
    }

    public DnsBytesTask(KLMultiplexConnection target, byte[] content, long time, int count, KLMuxFrameType context) {
        this.mode = 2;
        this.target = target;
        this.content = content;
        this.time = time;
        this.count = count;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            // Mode 2, set only by the mux constructor, reaches this default branch.
            default:
                return KLMultiplexConnection.writeFrameToSocket((KLMultiplexConnection)this.target, (byte[])this.content, this.time, this.count, (KLMuxFrameType)this.context);
            case 0:
                return KLDNSManager.describeQuery(this.time, (String)this.target, this.count, (byte[])this.content, (String)this.context);
            // Mode 1 breaks out and runs the rule set retry below the switch, passing the manager
            // held in context as its first argument.
            case 1:
                break;
        }
        return KLRuleSetManager.access$retryRefreshTask((KLRuleSetManager)this.context, (String)this.target, (KLRule)this.content, this.time, this.count);
    }
}
