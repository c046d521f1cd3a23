/*
 * Lets many subsystems share one ThreadFactory class by storing only a kind and forwarding each
 * newThread call to that subsystem's own creator. The thirty branches cover group and policy
 * testing, UDP relay redials, URL-test windows, mux, Tailscale and SS2022 sockets, and
 * communication server sessions. They also cover the controller and daemon web servers, DNS over
 * QUIC reconnects, HTTP sessions, script cron and engine threads, the HTTP/3 pool, address family
 * health, and gRPC and HTTP/2 connect timers.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import com.CalreZa.KLNEKit.AdapterSocket.KLHeaderAlone;
import com.CalreZa.KLNEKit.AdapterSocket.KLMuxCoolStreamSocket;
import com.CalreZa.KLNEKit.AdapterSocket.KLTailscaleAdapterSocket;
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSS2022UDPAdapter;
import com.CalreZa.KLNEKit.Communication.KLComServerManager;
import com.CalreZa.KLNEKit.Communication.KLComServerSession;
import com.CalreZa.KLNEKit.Control.MCP.KLMCPTools;
import com.CalreZa.KLNEKit.Controller.KLControllerServer;
import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer;
import com.CalreZa.KLNEKit.Daemon.KLDaemonWeb;
import com.CalreZa.KLNEKit.HTTPServer.KLHTTPServerResourceBudget;
import com.CalreZa.KLNEKit.HTTPServer.KLHTTPSession;
import com.CalreZa.KLNEKit.JavaScript.KLSJSCronScheduler;
import com.CalreZa.KLNEKit.JavaScript.KLSJSEngine;
import com.CalreZa.KLNEKit.Network.HTTP3.KLURLSessionHTTP3Pool;
import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth;
import com.CalreZa.KLNEKit.Network.KLGRPCSocket;
import com.CalreZa.KLNEKit.Network.KLH2ConnectConnection;
import com.CalreZa.KLNEKit.Network.KLH2ConnectPool;

import java.util.concurrent.ThreadFactory;

// Thread factory that delegates to the thread creator selected by kind.
public final class ThreadFactoryRouter implements ThreadFactory {
    /**
     * The factory holds nothing else, so whatever name, priority or daemon status a thread gets
     * comes from the creator chosen below.
     */
    public final int kind;

    public ThreadFactoryRouter(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread thread;
        // Each value from 0 to 28 maps to exactly one creator. Kind 29, a negative kind or any
        // other value falls to the HTTP/2 connect pool timer.
        switch (this.kind) {
            case 0:
                return KLGroupTestQueue.Companion.newThread(runnable);
            case 1:
                // Kinds 1 and 28 assign to the shared local before returning, which has the same
                // effect as the direct returns.
                thread = KLPolicyTester.newThread(runnable);
                return thread;
            case 2:
                return KLUDPRelayBackoff.newRedialThread(runnable);
            case 3:
                return KLURLTestAdapterFactory.newWindowThread(runnable);
            case 4:
                return KLHeaderAlone.newThread(runnable);
            case 5:
                return KLMuxCoolStreamSocket.newCloseThread(runnable);
            case 6:
                return KLTailscaleAdapterSocket.newReadyThread(runnable);
            case 7:
                return KLSS2022UDPAdapter.newPinThread(runnable);
            case 8:
                return KLComServerManager.newUsbThread(runnable);
            // Kinds 9 to 11 give a communication session three separate creators, for read,
            // process and watchdog threads.
            case 9:
                return KLComServerSession.newReadThread(runnable);
            case 10:
                return KLComServerSession.newProcessThread(runnable);
            case 11:
                return KLComServerSession.newWatchdogThread(runnable);
            case 12:
                return KLMCPTools.createThread(runnable);
            // Kinds 13 to 16 all belong to the controller server, with separate creators for
            // accept, worker, HTTP and general threads.
            case 13:
                return KLControllerServer.newAcceptThread(runnable);
            case 14:
                return KLControllerServer.newWorkerThread(runnable);
            case 15:
                return KLControllerServer.newHttpThread(runnable);
            case 16:
                return KLControllerServer.newThread(runnable);
            case 17:
                return KLDNSQUICServer.newReconnectThread(runnable);
            case 18:
                return KLDaemonWeb.newThread(runnable);
            case 19:
                return KLHTTPServerResourceBudget.newHandlerThread(runnable);
            case 20:
                return KLHTTPSession.newTimeoutThread(runnable);
            case 21:
                return KLSJSCronScheduler.newCronThread(runnable);
            // Kinds 22 to 24 are the script engine's timer, source-loading and script threads.
            case 22:
                return KLSJSEngine.newTimerThread(runnable);
            case 23:
                return KLSJSEngine.newSourceLoadThread(runnable);
            case 24:
                return KLSJSEngine.newJSThread(runnable);
            case 25:
                return KLURLSessionHTTP3Pool.newThread(runnable);
            case 26:
                return KLAddressFamilyHealth.newTimerThread(runnable);
            case 27:
                return KLGRPCSocket.newFlushThread(runnable);
            case 28:
                thread = KLH2ConnectConnection.newTimerThread(runnable);
                return thread;
            default:
                return KLH2ConnectPool.newTimerThread(runnable);
        }
    }
}
