/*
 * A map entry that copies the owner's current key and value and writes changes back into the
 * owner's map, throwing if the map changed without the owner knowing.
 */
package app.state

import java.util.ConcurrentModificationException

class SnapshotEntry(
    val owner: ListState,
) : MutableMap.MutableEntry<Any?, Any?> {
    override val key: Any? = owner.current!!.key
    private var currentValue: Any? = owner.current!!.value

    override val value: Any?
        get() = currentValue

    override fun setValue(newValue: Any?): Any? {
        val state = owner
        if (state.map.readable().modification != state.expectedModification) {
            throw ConcurrentModificationException()
        }
        val oldValue = currentValue
        state.map[key] = newValue
        // Updating the expected count after its own write keeps this change from looking
        // concurrent at the owner's next check.
        state.expectedModification = state.map.readable().modification
        currentValue = newValue
        return oldValue
    }
}
