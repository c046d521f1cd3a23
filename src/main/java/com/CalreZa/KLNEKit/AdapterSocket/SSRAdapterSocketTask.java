/*
 * Pairs a KLSSRAdapterSocket with a kind so that invoke() can later start the adapter through one
 * of two static dispatch entry points and return that result.
 */
package com.CalreZa.KLNEKit.AdapterSocket;

import ci.a_2;

// 内部小类：按 kind 调用 KLSSRAdapterSocket 对应入口的函数适配器。
public final class SSRAdapterSocketTask implements a_2 {
    public final int kind;
    public final KLSSRAdapterSocket socket;

    public SSRAdapterSocketTask(KLSSRAdapterSocket socket, int kind) {
        this.kind = kind;
        this.socket = socket;
    }

    @Override
    public Object invoke() {
        // Kind 0 takes the plain start; any other kind takes the header-alone start.
        switch (kind) {
            case 0:
                return KLSSRAdapterSocket.dispatchStartAdapter(socket);
            default:
                return KLSSRAdapterSocket.dispatchStartAdapterHeaderAlone(socket);
        }
    }
}
