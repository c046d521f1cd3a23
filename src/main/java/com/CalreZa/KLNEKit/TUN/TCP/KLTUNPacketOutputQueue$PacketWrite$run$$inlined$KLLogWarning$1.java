/*
 * Builds a warning message lazily. The string is made only when invoke runs and names just the
 * failure's simple class name, not its message text.
 */
package com.CalreZa.KLNEKit.TUN.TCP;

import kotlin.jvm.functions.Function0;

/**
 * KLLogWarning 延迟块: 按需生成日志消息
 */
public final class KLTUNPacketOutputQueue$PacketWrite$run$$inlined$KLLogWarning$1 implements Function0 {
   final Exception failure;  // 写入失败的异常

   @Override
   public final String invoke() {
      return "TUN packet writer failed: ".concat(failure.getClass().getSimpleName());
   }

   public KLTUNPacketOutputQueue$PacketWrite$run$$inlined$KLLogWarning$1(Exception failure) {
      this.failure = failure;
   }
}
