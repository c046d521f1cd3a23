/*
 * Callback-driven packet I/O: incoming packets arrive as byte arrays through the callback given to
 * start, and outgoing packets leave with an int.
 */
package com.CalreZa.KLNEKit.TUN.Platform;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface KLTUNPacketIO {
   // 启动后开始接收TUN包并通过回调分发
   void start(Function1<? super byte[], Unit> callback);
   // 停止不再接收并分发
   void stop();
   // 写回给设备
   void writePacket(byte[] packet, int metadata);
}
