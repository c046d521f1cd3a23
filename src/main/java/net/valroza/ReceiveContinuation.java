/*
 * Carries the suspended state of SocketReceiver.receive for a fixed receiver. Resuming stores the
 * result, sets the sign bit of label, and calls receiver.receive with a null first argument and
 * this object. Any rb_2 or IOException from that call propagates. buffer and current are not
 * touched here.
 */
package net.valroza;

import com.google.android.gms.internal.measurement.rb_2;

import java.io.IOException;
import java.nio.ByteBuffer;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ReceiveContinuation extends ContinuationImpl {
    public ByteBuffer buffer;
    public final SocketReceiver receiver;

    public Object result;

    public SocketReceiver current;

    public int label;

    public ReceiveContinuation(SocketReceiver receiver, ContinuationImpl continuation) {
        super(continuation);
        this.receiver = receiver;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws rb_2, IOException {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.receiver.receive(null, this);
    }
}
