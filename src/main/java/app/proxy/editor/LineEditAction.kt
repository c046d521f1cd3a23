/*
 * Builds callbacks that commit an edited string into a list held in state. Each runs beforeEdit
 * first, then replaces the entry at index or appends when index is negative, and finally clears
 * error and editCommitId.
 */
package app.proxy.editor

import androidx.compose.runtime.MutableState

fun EmbeddedEditAction(
    beforeEdit: () -> Unit,
    index: Int,
    source: MutableState<List<String>>,
    error: MutableState<String?>,
    editCommitId: MutableState<String?>,
): (String) -> Unit = { embedded ->
    beforeEdit()
    source.value = when {
        // A modified copy is assigned so the state receives a new list; an index at or beyond the
        // size throws.
        index >= 0 -> source.value.toMutableList().apply { set(index, embedded) }
        else -> source.value + embedded
    }
    error.value = null
    editCommitId.value = null
}

/**
 * For example, "a,b,__sub__x" is stored as "a,b"; a line without the marker is kept whole.
 */
fun LineEditAction(
    beforeEdit: () -> Unit,
    index: Int,
    source: MutableState<List<String>>,
    error: MutableState<String?>,
    editCommitId: MutableState<String?>,
): (String) -> Unit = { line ->
    // Keep only the part before the sub-entry marker
    val entry = line.substringBefore(",__sub__")
    beforeEdit()
    source.value = when {
        index >= 0 -> source.value.toMutableList().apply { set(index, entry) }
        else -> source.value + entry
    }
    error.value = null
    editCommitId.value = null
}
