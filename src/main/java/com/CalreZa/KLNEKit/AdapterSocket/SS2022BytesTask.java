/*
 * Carries a KLSS2022AdapterSocket plus a byte array so that invoke() can later hand both to the
 * socket's static read dispatch (kind 0) or write dispatch (any other kind).
 */
package com.CalreZa.KLNEKit.AdapterSocket;

import ci.a_2;

// 内部小类：按 kind 将字节数据交给 KLSS2022AdapterSocket 对应入口的函数适配器。
public final class SS2022BytesTask implements a_2 {
    public final int kind;
    public final KLSS2022AdapterSocket socket;
    public final byte[] bytes;

    public SS2022BytesTask(KLSS2022AdapterSocket socket, byte[] bytes, int kind) {
        this.kind = kind;
        this.socket = socket;
        // The array reference is kept as given, with no copy here, so any change the caller makes
        // before invoke() is what the dispatch receives.
        this.bytes = bytes;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return KLSS2022AdapterSocket.dispatchRead(socket, bytes);
            default:
                return KLSS2022AdapterSocket.dispatchWrite(socket, bytes);
        }
    }
}
