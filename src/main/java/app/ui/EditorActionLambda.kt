/*
 * Runs click actions for the structured configuration editor and one holder-update action, picked
 * by the arity passed last. Branches 0 and 1 read several MutableState flags and a coroutine scope
 * from the generic slots, and launch a ConfigGenerateLambda only while the busy flag is false,
 * setting it first so a second click cannot start a second run. The third branch copies fresh
 * values into a holder and, if an entry already exists, tears it down and starts it again when the
 * registry or key changed.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.config.StructuredConfigDraft
import com.calreza.chute.ConfigurationStructuredEditorActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EditorActionLambda(private val ctx: Any?, private val context: Any?, private val busy: Any?, private val host: Any?, private val map: Any?, private val extra: Any?, private val _arity: Int) : () -> Unit {

    /**
     * The arguments land in different slots: holder to ctx, value to context, saver to busy,
     * inputs to host, registry to map, key to extra, with arity 2.
     */
    constructor(holder: d1.a_2, saver: d1.j, registry: d1.f_2, key: String, value: Any?, inputs: Array<Any?>) :
        this(holder, value, saver, inputs, registry, key, 2)

    override fun invoke(): Unit {
        when (this._arity) {
            0 -> {
                val mutableState = this.ctx as MutableState<StructuredConfigDraft>
                val coroutineScope = this.context as CoroutineScope
                val mutableState2 = this.busy as MutableState<Boolean>
                val configurationStructuredEditorActivity = this.host as ConfigurationStructuredEditorActivity
                val mutableState3 = this.map as MutableState<Boolean>
                val mutableState4 = this.extra as MutableState<Boolean>

                // Generation runs only while no certificate is set; with one already present, only
                // the flag in the extra slot is set and nothing is launched.
                if (mutableState.value.caCertificate.isBlank()) {
                    if (!mutableState2.value) {
                        mutableState2.value = (true)
                        // The busy flag goes to the launched block as its fourth argument, after
                        // the draft and the flag from the map slot.
                        coroutineScope.launch(block = ConfigGenerateLambda(configurationStructuredEditorActivity, mutableState, mutableState3, mutableState2, null, 2))
                    }
                } else {
                    mutableState4.value = (true)
                }
            }
            1 -> {
                val mutableState5 = this.ctx as MutableState<Boolean>
                val coroutineScope2 = this.context as CoroutineScope
                val mutableState6 = this.busy as MutableState<Boolean>
                val configurationStructuredEditorActivity2 = this.host as ConfigurationStructuredEditorActivity
                val mutableState7 = this.map as MutableState<Boolean>
                val mutableState8 = this.extra as MutableState<Boolean>
                // The first flag is cleared on every call, even when the busy flag stops the
                // launch.
                mutableState5.value = (false)
                if (!mutableState6.value) {
                    mutableState6.value = (true)

                    // Unlike branch 0, this one passes the flags from the map and extra slots
                    // instead of the draft, and it launches without checking any certificate.
                    coroutineScope2.launch(block = ConfigGenerateLambda(configurationStructuredEditorActivity2, mutableState7, mutableState8, mutableState6, null, 2))
                }
            }
            else -> {
                val holder = this.ctx as d1.a_2
                val saver = this.busy as d1.j
                val registry = this.map as d1.f_2
                val key = this.extra as String
                val inputs = this.host as Array<Any?>

                var changed = false
                // The registry is compared by identity, but the key by equality, so an equal
                // string in a new object does not count as a change.
                if (holder.b !== registry) {
                    holder.b = registry
                    changed = true
                }
                if (holder.c != key) {
                    holder.c = key
                    changed = true
                }
                // These three are overwritten on every call whether or not anything changed.
                holder.a = saver
                holder.d = context
                holder.e = inputs

                // Re-register the entry when the registry or the key changed
                val entry = holder.f
                if (entry != null && changed) {
                    (entry as j6.m_2).w()
                    holder.f = null
                    // Runs only after f has been cleared to null, and only when f held an entry
                    // and the registry or key changed.
                    holder.a()
                }
            }
        }
    }
}
