/*
 * Pairs a KLRejectAdapterSocket with a kind so that invoke() can later call one of its two static
 * notification entry points and return that result.
 */
package com.CalreZa.KLNEKit.AdapterSocket;

import ci.a_2;

// 内部小类：按 kind 调用 KLRejectAdapterSocket 对应入口的函数适配器。
public final class RejectAdapterSocketTask implements a_2 {
    public final int kind;
    public final KLRejectAdapterSocket socket;

    public RejectAdapterSocketTask(KLRejectAdapterSocket socket, int kind) {
        this.kind = kind;
        this.socket = socket;
    }

    @Override
    public Object invoke() {
        // Only kind 0 reaches notifyDidConnect; every other kind goes to notifyReadyToForward.
        switch (kind) {
            case 0:
                return KLRejectAdapterSocket.notifyDidConnect(socket);
            default:
                return KLRejectAdapterSocket.notifyReadyToForward(socket);
        }
    }
}
