/*
 * Runs one HTTP session timeout as a Runnable, passing the stored time to each task. Kind 0 passes
 * the payload as a read-timeout stage to the read-timeout task. Any other kind passes it as a
 * handler work reservation to the response-timeout task.
 */
package com.CalreZa.KLNEKit.HTTPServer;

public final class KLHTTPSessionRunnable implements Runnable {
    public final int kind;
    public final Object payload;
    public final KLHTTPSession session;
    public final long time;

    public KLHTTPSessionRunnable(KLHTTPSession session, long time, Object payload, int kind) {
        this.kind = kind;
        this.session = session;
        this.time = time;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                KLHTTPSession.handleResponseTimeoutTask$lambda$1(this.session, this.time, (KLHTTPHandlerWorkReservation) this.payload);
                break;
            }
            case 0: {
                KLHTTPSession.handleReadTimeoutTask$lambda$0(this.session, this.time, (KLHTTPSession.ReadTimeoutStage) this.payload);
            }
        }
    }
}
