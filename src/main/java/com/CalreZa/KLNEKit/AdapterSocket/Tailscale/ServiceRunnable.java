/*
 * Bundles several unrelated deferred jobs, selected by kind from three untyped fields plus an int.
 * Kind 0 runs a probe on a sock with a ConcurrentHashMap and an executor, kind 1 invokes a
 * controller diagnostics route with a ResultWaiter, and kind 2 notifies the policy manager. Any
 * other kind performs an upload attempt gated by a network check. Two constructors fix kind 2 or
 * 1, and the third takes kind explicitly.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import app.ui.g3_2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.CalreZa.KLNEKit.Controller.KLControllerServer;
import com.CalreZa.KLNEKit.Controller.ResultWaiter;
import com.CalreZa.KLNEKit.Manager.KLPolicyManager;

import di.e_2;

import h8.c_2;

import app.configuration.m_2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public final class ServiceRunnable
implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final int number;
    public final Object third;

    /**
     * Stores firstText in second and secondText in third, which is the order notifyPolicy receives
     * them in case 2.
     */
    public ServiceRunnable(e_2 function, String firstText, String secondText, int number) {
        this.kind = 2;
        this.first = function;
        this.second = firstText;
        this.third = secondText;
        this.number = number;
    }

    /**
     * Stores text in first and the waiter in second; number becomes the first argument to
     * invokeDiagnosticsRoute.
     */
    public ServiceRunnable(int number, String text, ResultWaiter resultWaiter, Object payload) {
        this.kind = 1;
        this.number = number;
        this.first = text;
        this.second = resultWaiter;
        this.third = payload;
    }

    public ServiceRunnable(Object first, Object second, int number, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.number = number;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                f8.g_2 uploader = (f8.g_2)this.first;
                z7.j context = (z7.j)this.second;
                int attempt = this.number;
                Runnable callback = (Runnable)this.third;
                c_2 guard = (c_2)uploader.f;
                try {
                    g8.d store = (g8.d)uploader.c;
                    g3_2 task = new g3_2(11, store);
                    ((g8.h_2)guard).l(task);
                    // Send right away when a network is connected; otherwise run it under the guard.
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager)((Context)uploader.a).getSystemService("connectivity")).getActiveNetworkInfo();
                    // getActiveNetworkInfo returns null when no network is active, which takes the
                    // same path as a disconnected one.
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        uploader.d(context, attempt);
                        return;
                    }
                    f8.d section = new f8.d(uploader, context, attempt);
                    ((g8.h_2)guard).l(section);
                }
                catch (h8.a_2 exception) {
                    // If h8.a_2 is thrown anywhere in the try, the attempt count is raised by one
                    // before being handed to scheduler.t with false; attempt 2, for example, is
                    // rescheduled as 3.
                    m_2 scheduler = (m_2)uploader.d_2;
                    attempt++;
                    scheduler.t(context, attempt, false);
                }
                finally {
                    // Runs on every exit from the try: the early return after the connected
                    // branch, the caught exception, and any other exception before it propagates.
                    callback.run();
                }
                return;
            }
            case 0: {
                KLTailscaleMagicSock sock = (KLTailscaleMagicSock)this.first;
                ConcurrentHashMap map = (ConcurrentHashMap)this.second;
                ExecutorService executor = (ExecutorService)this.third;
                KLTailscaleMagicSock.runProbe(sock, map, this.number, executor);
                return;
            }
            case 2: {
                e_2 function = (e_2)this.first;
                String firstText = (String)this.second;
                String secondText = (String)this.third;
                int number = this.number;
                KLPolicyManager.notifyPolicy(function, firstText, secondText, number);
                return;
            }
            case 1: 
        }
        int number = this.number;
        KLControllerServer.invokeDiagnosticsRoute(number, (String)this.first, (ResultWaiter)this.second, this.third);
    }
}
