/*
 * Packs two ints and a target into a Runnable. Kind 0 schedules a STUN probe on a magic socket,
 * and kind 1 finishes sniffing on a TUN backend. Each constructor fixes the kind and takes a typed
 * target, so the cast in run() always matches its branch.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import com.CalreZa.KLNEKit.TUN.TCP.KLLwIPTUNBackend;

// Runs a two-int action on a magic socket or a TUN backend; kind selects which.
public final class TailscaleTunRunnable implements Runnable {
    public final int kind;
    public final int id;
    public final Object target;
    public final int size;

    public TailscaleTunRunnable(int endpointId, KLTailscaleMagicSock sock, int delayMs) {
        this.kind = 0;
        this.id = endpointId;
        this.target = sock;
        this.size = delayMs;
    }

    /**
     * In this form the field id carries the port and the field size carries the address, as they
     * are passed to dispatchSniffFinish.
     */
    public TailscaleTunRunnable(KLLwIPTUNBackend backend, int port, int address) {
        this.kind = 1;
        this.target = backend;
        this.id = port;
        this.size = address;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                KLTailscaleMagicSock.scheduleSTUNProbe(id, (KLTailscaleMagicSock) target, size);
                return;
            default:
                KLLwIPTUNBackend.dispatchSniffFinish((KLLwIPTUNBackend) target, id, size);
                return;
        }
    }
}
