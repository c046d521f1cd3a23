/*
 * Runnable bound to one KLTailscaleDERPClient that runs, by kind, its read loop, write loop,
 * keep-alive send, reconnect or quiet close. Each action is a direct call on the current thread.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

/* DERP client task; kind selects which action runs. */
public final class DERPClientRunnable implements Runnable {
    public final KLTailscaleDERPClient client;
    public final int kind;

    public DERPClientRunnable(KLTailscaleDERPClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                KLTailscaleDERPClient.runReadLoop(this.client);
                return;
            case 1:
                KLTailscaleDERPClient.runWriteLoop(this.client);
                return;
            case 2:
                KLTailscaleDERPClient.sendKeepAlive(this.client);
                return;
            case 3:
                KLTailscaleDERPClient.reconnect(this.client);
                return;
            // Kind 4 and any higher or negative value close the client, so an unknown kind ends in
            // closeQuietly rather than an error.
            default:
                KLTailscaleDERPClient.closeQuietly(this.client);
                return;
        }
    }
}
