/*
 * Adapts a stored task to Runnable: run() chooses by kind whether to hand the task to a specific
 * entry point or to invoke it directly on the thread executing run().
 */
package com.CalreZa.KLNEKit.AdapterSocket;

import ci.a_2;
import com.CalreZa.KLNEKit.Manager.KLDumpManager;
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLKwikQUICSocket;
import com.CalreZa.KLNEKit.Tunnel.KLTunnelCleanupCoordinator;

// 内部小类：按 kind 选择入口执行任务的 Runnable 适配器。
public final class SocketTaskRunnable implements Runnable {
    public final int kind;
    public final a_2 task;

    public SocketTaskRunnable(int kind, a_2 task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void run() {
        // Kinds 0 to 3 pass the task to the header-alone, dump, QUIC control and tunnel cleanup
        // entry points respectively.
        switch (kind) {
            case 0:
                KLHeaderAlone.invokeBlock(task);
                return;
            case 1:
                KLDumpManager.runTaskForTesting(task);
                return;
            case 2:
                KLKwikQUICSocket.runControlTask(task);
                return;
            case 3:
                KLTunnelCleanupCoordinator.invokeBlock(task);
                return;
            case 4:
                // Kinds 4 to 8, and any other value such as 12 or -1, all just call invoke();
                // because run() returns void, the returned Object is dropped.
                task.invoke();
                return;
            case 5:
                task.invoke();
                return;
            case 6:
                task.invoke();
                return;
            case 7:
                task.invoke();
                return;
            case 8:
                task.invoke();
                return;
            default:
                task.invoke();
        }
    }
}
