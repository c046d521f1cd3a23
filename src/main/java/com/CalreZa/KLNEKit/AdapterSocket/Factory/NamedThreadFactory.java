/*
 * Adapts a fixed thread name to ThreadFactory so executors can create threads through either the
 * ping scheduler queue or the group HTTPS probe.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import java.util.concurrent.ThreadFactory;

// Thread factory that passes a thread name to the creator selected by kind.
public final class NamedThreadFactory implements ThreadFactory {
    public final String name;
    public final int kind;

    public NamedThreadFactory(String name, int kind) {
        this.kind = kind;
        this.name = name;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        int i = this.kind;
        String str = this.name;
        // Kind 0 uses the ping queue's creator, and every other kind uses the probe's
        // daemon-thread creator. The same stored name is passed for every thread this instance
        // creates.
        switch (i) {
            case 0:
                return KLAdapterFactoryPingScheduler.Queue.Companion.newThread(str, runnable);
            default:
                return KLGroupHTTPSProbe.Companion.newDaemonThread(str, runnable);
        }
    }
}
