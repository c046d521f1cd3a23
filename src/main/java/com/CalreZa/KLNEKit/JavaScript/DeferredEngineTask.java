/*
 * Carries the arguments for one of two deferred calls in untyped fields, so a single Runnable type
 * can hold either call. The constructor used fixes kind, and run casts the fields back to the
 * types that constructor stored.
 */
package com.CalreZa.KLNEKit.JavaScript;

import com.CalreZa.KLNEKit.Configurations.KLSJSScript;
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLKwikQUICSocket;
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICStreamReadGate;

// Runs either a script source load or a QUIC stream reader, chosen by kind.
public final class DeferredEngineTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final long number;

    /**
     * Kind 0 stores callback, engine and script in that order, which matches the argument order of
     * loadScriptSourceAsyncTask.
     */
    public DeferredEngineTask(functions.UnaryCallback callback, KLSJSEngine engine, KLSJSScript script, long number) {
        this.kind = 0;
        this.first = callback;
        this.second = engine;
        this.third = script;
        this.number = number;
    }

    /**
     * Kind 1 puts the read gate in third and the stream in second, so run casts third to the gate;
     * number goes unchanged to runStreamReader.
     */
    public DeferredEngineTask(KLKwikQUICSocket socket, quic.QuicStreamHandle stream, long number, KLQUICStreamReadGate gate) {
        this.kind = 1;
        this.first = socket;
        this.second = stream;
        this.number = number;
        this.third = gate;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                KLSJSEngine.loadScriptSourceAsyncTask((functions.UnaryCallback) this.first, (KLSJSEngine) this.second, (KLSJSScript) this.third, this.number);
                return;
            // Only the two constructors set kind, so this branch runs only for kind 1.
            default:
                KLKwikQUICSocket socket = (KLKwikQUICSocket) this.first;
                quic.QuicStreamHandle stream = (quic.QuicStreamHandle) this.second;
                KLQUICStreamReadGate gate = (KLQUICStreamReadGate) this.third;
                KLKwikQUICSocket.runStreamReader(socket, stream, this.number, gate);
                return;
        }
    }
}
