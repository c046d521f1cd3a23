/*
 * Contract for scheduling a Kotlin block to run after a delay given as a long.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

public interface KLURLTestWindowScheduler {
    void schedule(long delay, kotlin.jvm.functions.Function0<kotlin.Unit> block);
}
