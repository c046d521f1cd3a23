/*
 * Runnable that holds three objects and, when run, calls one KLControllerServer routine with them
 * cast to that routine's types. Kind 0 passes a ServerSocket, a thread pool and
 * ControllerResources to acceptConnections, and any other kind passes a URL, a ControllerCallback
 * and a string to diagnosticsRoute3.
 */
package com.CalreZa.KLNEKit.Controller;

import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

public final class ControllerTask implements Runnable {
    // Selects which body run() executes.
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * first, second and third must match the types the chosen branch casts to.
     */
    public ControllerTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                KLControllerServer.acceptConnections((ServerSocket) this.first, (ThreadPoolExecutor) this.second, (KLControllerServer.ControllerResources) this.third);
                return;
            default:
                KLControllerServer.diagnosticsRoute3((URL) this.first, (ControllerCallback) this.second, (String) this.third);
                return;
        }
    }
}
