/*
 * Holds a KLSS2022AdapterSocket and a kind; invoke() passes the socket to a static dispatch entry
 * point and returns what that entry point gives back.
 */
package com.CalreZa.KLNEKit.AdapterSocket;

import ci.a_2;

// 内部小类：按 kind 调用 KLSS2022AdapterSocket 对应入口的函数适配器。
public final class SS2022AdapterSocketTask implements a_2 {
    public final int kind;
    public final KLSS2022AdapterSocket socket;

    public SS2022AdapterSocketTask(KLSS2022AdapterSocket socket, int kind) {
        this.kind = kind;
        this.socket = socket;
    }

    @Override
    public Object invoke() {
        // Kind 0 dispatches the start; any other value, such as 1, dispatches the header-alone
        // path.
        switch (kind) {
            case 0:
                return KLSS2022AdapterSocket.dispatchStart(socket);
            default:
                return KLSS2022AdapterSocket.dispatchHeaderAlone(socket);
        }
    }
}
