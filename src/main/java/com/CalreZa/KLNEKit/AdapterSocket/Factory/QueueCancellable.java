/*
 * Stateless cancellable whose cancel always forwards to the ping scheduler queue's static serial
 * cancel.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

public final class QueueCancellable implements KLAdapterFactoryPingScheduler.Cancellable {
    @Override
    public final void cancel() {
        KLAdapterFactoryPingScheduler$Queue$Companion$serial$1.cancelSerial();
    }
}
