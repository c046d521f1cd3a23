/*
 * Holds a KLSSAdapterSocket and a byte array for a deferred call into the socket's static
 * dispatch: kind 0 goes to readDispatch and every other kind to writeDispatch.
 */
package com.CalreZa.KLNEKit.AdapterSocket;

import ci.a_2;

// 内部小类：按 kind 将字节数据交给 KLSSAdapterSocket 对应入口的函数适配器。
public final class SSBytesTask implements a_2 {
    public final int kind;
    public final KLSSAdapterSocket socket;
    /**
     * Stored by reference, with no copy and no null check.
     */
    public final byte[] bytes;

    public SSBytesTask(KLSSAdapterSocket socket, byte[] bytes, int kind) {
        this.kind = kind;
        this.socket = socket;
        this.bytes = bytes;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return KLSSAdapterSocket.readDispatch(socket, bytes);
            default:
                return KLSSAdapterSocket.writeDispatch(socket, bytes);
        }
    }
}
