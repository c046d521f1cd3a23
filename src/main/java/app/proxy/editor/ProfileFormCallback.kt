/*
 * Turns one edited form value into a copy of the connection-pool draft and hands it to onChange;
 * index picks the field, and text values pass through FormComponents.keepLeadingDigits with a
 * limit of 5 or 4 first.
 */
package app.proxy.editor

import app.editor.ConnectionPoolDraft

class ProfileFormCallback(
    val onChange: (ConnectionPoolDraft) -> Unit,
    val form: ConnectionPoolDraft,
    val index: Int
) : (Any?) -> Unit {

    override fun invoke(input: Any?) {
        // Index 0 expects a Boolean and every other index a String; an input of the wrong type
        // throws ClassCastException.
        when (this.index) {

            0 -> this.onChange.invoke(this.form.copy(enabled = input as Boolean))

            1 -> this.onChange.invoke(this.form.copy(maxConnections = FormComponents.keepLeadingDigits(5, input as String)))

            2 -> this.onChange.invoke(this.form.copy(maxIdle = FormComponents.keepLeadingDigits(4, input as String)))

            3 -> this.onChange.invoke(this.form.copy(idleTimeout = FormComponents.keepLeadingDigits(4, input as String)))

            else -> this.onChange.invoke(this.form.copy(keepAliveTimeout = FormComponents.keepLeadingDigits(5, input as String)))
        }
    }
}
