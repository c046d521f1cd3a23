/*
 * Contract for a factory whose latency test can be started on request with no arguments.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

public interface KLLatencyTestingFactory {
    void triggerLatencyTest();
}
