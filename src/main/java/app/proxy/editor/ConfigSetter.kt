/*
 * Adapts one editor field to a setter: each call derives a draft from base with one entry set and
 * hands it to callback.
 */
package app.proxy.editor

import app.converter.StructuredConfigurationDraft
import app.ui3.withEntry

internal class ConfigSetter(
    private val kind: Int,
    private val callback: (Any?) -> Unit,
    private val base: StructuredConfigurationDraft,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Kinds 0 and 1 expect a Boolean, others a String; true stores "true", false passes null,
        // and a mismatched type throws ClassCastException.
        when (kind) {
            0 -> callback(base.withEntry("accept-routes", if (value as Boolean) "true" else null))
            1 -> callback(base.withEntry("force-derp", if (value as Boolean) "true" else null))
            else -> callback(base.withEntry("exit-dns", value as String))
        }
    }
}
