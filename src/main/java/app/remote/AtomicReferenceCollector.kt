/*
 * Flow collector that writes each emitted value into the given AtomicReference, replacing the
 * previous one.
 */
package app.remote

import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference

internal class AtomicReferenceCollector<T>(
    private val reference: AtomicReference<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        reference.set(value)
    }
}
