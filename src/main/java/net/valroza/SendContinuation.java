/*
 * Carries the suspended state of the static SocketSession.send for a fixed session. Resuming
 * stores the result, sets the sign bit of label, and calls send with this session, two null
 * arguments and this object, letting any IOException propagate.
 */
package net.valroza;

import java.io.IOException;
import java.nio.ByteBuffer;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SendContinuation extends ContinuationImpl {
    public ByteBuffer buffer;
    public final SocketSession session;

    public Object result;

    public SocketSession current;

    public SocketEndpoint endpoint;

    public int label;

    public SendContinuation(SocketSession session, ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws IOException {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return SocketSession.send(this.session, null, null, this);
    }
}
