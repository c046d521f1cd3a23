/*
 * Runs one of four deferred actions chosen by mode, each applying the stored flag to the stored
 * payload. Mode 0 releases an HTTP/3 pool lease, mode 1 hands the flag to a task's callback, mode
 * 2 stores it in a scheduler and re-arms that scheduler's handler, and any other mode passes it to
 * a counter's listener. The payload's runtime type must match the mode, or the cast in run throws
 * ClassCastException.
 */
package com.CalreZa.KLNEKit.Network.HTTP3;

import android.os.Handler;

import com.fasterxml.jackson.databind.deser.std.y1_2;

import details.DetailEntry;
import http2.Http2Settings;
import id.DispatchTask;
import rejection.RejectionCounterFunction;

public final class HTTP3Dispatcher implements Runnable {
    public final Object payload;
    public final int mode;
    public final boolean flag;

    public HTTP3Dispatcher(int mode, Object payload, boolean flag) {
        this.mode = mode;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> KLURLSessionHTTP3Pool.releaseLease((KLURLSessionHTTP3Lease) this.payload, this.flag);
            case 1 -> {
                final DispatchTask task = (DispatchTask) this.payload;
                boolean enabled = this.flag;
                task.callback.onResult(enabled);
            }
            case 2 -> {
                y1_2 timer = (y1_2) ((Http2Settings) this.payload).scheduler;
                boolean enabled = this.flag;
                timer.b = enabled;
                // The flag is stored in b on every path, but the handler is touched only when a is
                // set.
                if (timer.a) {
                    Handler handler = (Handler) timer.e;
                    // A null token removes every pending callback and message on this handler, so
                    // the post below never leaves two copies queued; when b is false the queue is
                    // left empty.
                    handler.removeCallbacksAndMessages(null);
                    if (timer.b) {
                        // Re-arm the five-minute delayed task
                        handler.postDelayed((DetailEntry) timer.f, 300000L);
                    }
                }
            }
            default -> {
            final RejectionCounterFunction counter = (RejectionCounterFunction) this.payload;
            boolean enabled = this.flag;
            counter.listener.onStateChanged(enabled);
            }
        }
    }
}
