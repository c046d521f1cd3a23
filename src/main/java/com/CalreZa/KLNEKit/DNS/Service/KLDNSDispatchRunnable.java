/*
 * Wraps one scheduled callback as a Runnable. The constructor stores a kind, two objects and a
 * time, and run casts the objects per kind and forwards them with the time to a static task. Kinds
 * 0 to 4 cover QUIC server reconnects, script cron runs, HTTP/3 connect deadlines, and idle
 * eviction for HTTP/3 and pooled connections. Any other kind delivers a scheduled event to a
 * node's event handler.
 */
package com.CalreZa.KLNEKit.DNS.Service;

import com.CalreZa.KLNEKit.Configurations.KLSJSScript;
import com.CalreZa.KLNEKit.JavaScript.KLSJSCronScheduler;
import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client;
import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3ClientFace;
import com.CalreZa.KLNEKit.Network.HTTP3.KLURLSessionHTTP3Pool;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLPooledConnection;
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket;
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketDelegate;

import events.NodeEventHandler;

import node.KLSkynetNode;
import node.NodeController;
import node.NodeSession;

public final class KLDNSDispatchRunnable implements Runnable {
    public final int kind;
    public final Object second;
    public final Object first;
    public final long time;

    public KLDNSDispatchRunnable(Object first, long time, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.time = time;
        this.second = second;
    }

    /**
     * Stores the delegate in first, so run casts it to whatever type the given kind expects.
     */
    public KLDNSDispatchRunnable(KLQUICSocketDelegate delegate, Object second, long time, int kind) {
        this.kind = kind;
        this.first = delegate;
        this.second = second;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // The default branch is listed first, but it only catches kinds other than 0 to 4.
            default: {
                KLSkynetNode node = (KLSkynetNode) this.first;
                String key = (String) this.second;
                NodeController controller = node.controller;
                NodeSession session = controller.session;
                // Skip the scheduled event once the current session is closed.
                if (session == null || !session.closed.get()) {
                    ((NodeEventHandler) controller.eventSink.handler).onScheduled(this.time, key);
                }
                break;
            }
            case 4: {
                KLConnectionPoolManager.scheduleIdleEviction$lambda$1((KLPooledConnection) this.first, this.time, (String) this.second);
                break;
            }
            case 3: {
                KLURLSessionHTTP3Pool.createConnection$lambda$1$idleEviction$1((KLURLSessionHTTP3Pool.Connection) this.first, this.time, (KLHTTP3ClientFace) this.second);
                break;
            }
            case 2: {
                // Here the time is passed last, after the client and the socket.
                KLHTTP3Client.runConnectDeadlineStep((KLHTTP3Client) this.first, (KLQUICSocket) this.second, this.time);
                break;
            }
            case 1: {
                KLSJSCronScheduler scheduler = (KLSJSCronScheduler) this.first;
                KLSJSScript script = (KLSJSScript) this.second;
                KLSJSCronScheduler.runIfGenerationCurrent(scheduler, this.time, script);
                break;
            }
            case 0: {
                KLDNSQUICServer.queueReconnect$lambda$1((KLDNSQUICServer) this.first, (String) this.second, this.time);
            }
        }
    }
}
