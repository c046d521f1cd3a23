package app.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Keeps the owner's cached value in step with every emission of its data store.
internal fun cacheUpdater(owner: ReferenceOwner): suspend CoroutineScope.() -> Unit = {
    owner.dataStore.data.collect(AtomicReferenceCollector(owner.cache))
}

// Reads the data store's current value once.
internal fun firstValueReader(owner: ReferenceOwner): suspend CoroutineScope.() -> Any? = {
    owner.dataStore.data.first()
}
