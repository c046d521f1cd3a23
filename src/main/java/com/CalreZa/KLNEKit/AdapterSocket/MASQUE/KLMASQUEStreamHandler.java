/*
 * Stream event callbacks, each keyed by a long stream id: close with an Exception, bytes read, and
 * a finished write with an Integer tag.
 */
package com.CalreZa.KLNEKit.AdapterSocket.MASQUE;

public interface KLMASQUEStreamHandler {
    public void masqueStreamDidClose(long streamId, Exception error);

    public void masqueStreamDidRead(long streamId, byte[] data);

    public void masqueStreamDidWrite(long streamId, Integer tag);
}
