/*
 * Holds small composition helpers. The main one, rememberKeyed, keeps a ComposableLambda in the
 * composer's next slot and creates it on first use. When a later call brings a different block, it
 * swaps the block in and invalidates every scope recorded as having read the lambda.
 */
package app.composition

import runtime.ScopeUpdateRecord
import runtime.Composer
import runtime.ComposerEmpty

@JvmField
val emptyStackTrace: Array<StackTraceElement> = emptyArray()

@JvmField
val emptyMap = ActionCallback(0, LongArray(0), arrayOfNulls<Any>(0))

/**
 * Infix shl binds more loosely than arithmetic, so the count is shift % 10 * 3 + 1: shift 12 gives
 * 2 * 3 + 1 = 7, so the result is bits shl 7.
 */
fun ActualDouble(bits: Int, shift: Int): Int = bits shl shift % 10 * 3 + 1

fun currentThreadId(): Long = Thread.currentThread().id

@Suppress("UNCHECKED_CAST")
fun invoke(composer: Composer, composable: Function2<*, *, *>?) {
    (composable as Function2<Composer, Int, Unit>).invoke(composer, 1)
}

fun rememberKeyed(
    index: Int,
    block: Function<*>,
    composer: Composer
): ComposableLambda {
    var slot = composer.nextSlot()
    if (slot === ComposerEmpty.Empty) {
        slot = ComposableLambda(index, block, true)
        composer.updateValue(slot)
    }
    val comp = slot as ComposableLambda
    // Blocks are compared with equals, so any new block that is not equal to the old one is
    // swapped in.
    if (comp.block != block) {
        val c = comp.block
        val hadNoBlock = c == null
        comp.block = block
        // a tracked lambda whose block was replaced invalidates every scope that read it
        if (!hadNoBlock && comp.tracked) {
            val scope = comp.scope
            if (scope != null) {
                scope.owner?.invalidate(scope, null)
                comp.scope = null
            }
            comp.scopes?.let {
                for (i in it.indices) {
                    val record = it[i] as ScopeUpdateRecord
                    record.owner?.invalidate(record, null)
                }
                it.clear()
            }
        }
    }
    return comp
}

fun isUnchanged(oldValue: ScopeUpdateRecord?, newValue: ScopeUpdateRecord): Boolean {
    // Returns true for a null old record, an invalid one, an equal one, or one with the same key
    // as the new record.
    return oldValue == null || (oldValue is ScopeUpdateRecord && (!oldValue.isValid() || oldValue == newValue || oldValue.key == newValue.key))
}
