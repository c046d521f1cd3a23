/*
 * Pairs one int with a target and acts on it by kind. Kind 0 runs a sock port task, 1 starts a
 * server-manager worker on an executor, 2 cancels a notification, 3 feeds an IntConsumer, and 4
 * moves a side sheet's view. Any other kind calls s3.b_2.h. The (int, sock) constructor always
 * gives kind 0.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import android.util.Log;
import android.view.View;

import com.CalreZa.KLNEKit.Communication.KLComServerManager;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.util.concurrent.ExecutorService;
import java.util.function.IntConsumer;

public final class TaskRunnable
implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public TaskRunnable(int value, KLTailscaleMagicSock sock) {
        this.kind = 0;
        this.value = value;
        this.target = sock;
    }

    public TaskRunnable(int value, Object target, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                ((s3.b_2)this.target).h(this.value);
                return;
            }
            case 4: {
                SideSheetBehavior behavior = (SideSheetBehavior)this.target;
                // When get returns null, the value is dropped and nothing moves; otherwise the
                // view is passed to t with the value and false.
                View view = (View)behavior.p.get();
                if (view != null) {
                    behavior.t(view, this.value, false);
                }
                return;
            }
            case 3: {
                ((IntConsumer)this.target).accept(this.value);
                return;
            }
            case 2: {
                Object target = this.target;
                int id = this.value;
                fg.e0_2 notifier = (fg.e0_2)target;
                try {
                    // The cancelled id is offset by 1100, so value 5 cancels 1105; a
                    // RuntimeException from cancel is logged as a warning and not rethrown.
                    notifier.d.cancel(id + 1100);
                }
                catch (RuntimeException runtimeException) {
                    Log.w("ChuteNotification", "Notification cancel event failed", runtimeException);
                }
                return;
            }
            case 1: {
                KLComServerManager.runWorker((ExecutorService)this.target, this.value);
                return;
            }
            case 0: 
        }
        KLTailscaleMagicSock sock = (KLTailscaleMagicSock)this.target;
        KLTailscaleMagicSock.runPortTask(this.value, sock);
    }
}
