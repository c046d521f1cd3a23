/*
 * Binds a KLSSAdapterSocket to a kind; invoke() forwards the socket to sendHeaderAloneTask for
 * kind 0 or to startAdapterTask for any other kind, and returns that result.
 */
package com.CalreZa.KLNEKit.AdapterSocket;

import ci.a_2;

// 内部小类：按 kind 调用 KLSSAdapterSocket 对应入口的函数适配器。
public final class SSAdapterSocketTask implements a_2 {
    public final int kind;
    public final KLSSAdapterSocket socket;

    public SSAdapterSocketTask(KLSSAdapterSocket socket, int kind) {
        this.kind = kind;
        this.socket = socket;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return KLSSAdapterSocket.sendHeaderAloneTask(socket);
            default:
                return KLSSAdapterSocket.startAdapterTask(socket);
        }
    }
}
