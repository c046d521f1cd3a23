/*
 * Packs an int and a target object into a Runnable, and kind picks the action when it runs. The
 * actions are a latency probe on a magic socket, a USB accept on an executor, a notification
 * cancel, a side-sheet change, or a plain IntConsumer or IntHandler call. The target's runtime
 * type must match the kind, or the cast in run() throws ClassCastException.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import android.util.Log;
import android.view.View;

import com.CalreZa.KLNEKit.Communication.KLComServerManager;
import com.google.android.material.sidesheet.SideSheetBehavior;

import app.callbacks2.VpnNotificationManager;
import handlers.IntHandler;

import java.util.concurrent.ExecutorService;
import java.util.function.IntConsumer;

// Runs one of several int-argument actions on a captured target; kind selects which.
public final class TailscaleDispatchRunnable implements Runnable {
    public final int kind;
    public final int arg;
    public final Object target;

    /**
     * This form always builds kind 0, so the target is the magic socket that the probe is
     * scheduled on.
     */
    public TailscaleDispatchRunnable(int peerId, KLTailscaleMagicSock sock) {
        this.kind = 0;
        this.arg = peerId;
        this.target = sock;
    }

    /**
     * Used for every other kind: kindMarker must agree with the handler's type, and any value
     * above 4 falls to the IntHandler branch.
     */
    public TailscaleDispatchRunnable(int result, Object handler, int kindMarker) {
        this.kind = kindMarker;
        this.target = handler;
        this.arg = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                KLTailscaleMagicSock.scheduleNextLatencyProbe(arg, (KLTailscaleMagicSock) target);
                return;
            case 1:
                KLComServerManager.runUsbAccept((ExecutorService) target, arg);
                return;
            case 2:
                VpnNotificationManager manager = (VpnNotificationManager) target;
                int notificationId = arg;
                try {
                    // The cancelled id is offset from the argument, so arg 5 cancels notification
                    // 1105. A RuntimeException is only logged, so run() still returns normally.
                    manager.notificationManager.cancel(notificationId + 1100);
                } catch (RuntimeException exception) {
                    Log.w("ChuteNotification", "Notification cancel event failed", exception);
                }
                return;
            case 3:
                SideSheetBehavior behavior = (SideSheetBehavior) target;
                View view = (View) behavior.p.get();
                // The call is skipped when the looked-up view is null, so this kind does nothing
                // in that case.
                if (view != null) {
                    behavior.t(view, arg, false);
                }
                return;
            case 4:
                ((IntConsumer) target).accept(arg);
                return;
            default:
                ((IntHandler) target).handle(arg);
                return;
        }
    }
}
