/*
 * Applies one user edit to a pair of Compose states, with index choosing the branch. Each branch
 * stores the input in ruleState (branch 6 only when it differs from the current value) and then
 * may reset valuesState or swap in a default, so the two states stay consistent.
 */
package app.proxy.editor

import androidx.compose.runtime.MutableState
import remote.dashboard.RemoteDashboardProfile

class RuleEditCallback(
    val ruleState: MutableState<Any?>,
    val valuesState: MutableState<Any?>,
    val index: Int
) : (Any?) -> Unit {

    override fun invoke(input: Any?) {
        when (this.index) {

            0 -> {
                val rule = input as String
                this.ruleState.value = rule
                // Choosing NOT leaves a list of at most one entry untouched; a longer list is
                // passed to ph.m_2.i0 with 1.
                if (rule == "NOT" && (this.valuesState.value as List<*>).size > 0x1) {
                    this.valuesState.value = ph.m_2.i0(this.valuesState.value as List<*>, 0x1)
                }
            }

            1 -> {
                val rule = input as String
                this.ruleState.value = rule
                if (rule == "GEOIP") {
                    val value = this.valuesState.value as String
                    // A value for which li.m_2.I returns true is replaced by "CN"; any other value
                    // is kept.
                    this.valuesState.value = if (!li.m_2.I(value)) value else "CN"
                }
            }

            2 -> {
                val checked = input as Boolean
                this.ruleState.value = checked
                // Turning the option on clears the companion flag; turning it off leaves the flag
                // as it is.
                if (checked) this.valuesState.value = false
            }

            3 -> {
                val checked = input as Boolean
                this.ruleState.value = checked
                if (checked) this.valuesState.value = false
            }

            4 -> {
                this.ruleState.value = input as String
                this.valuesState.value = false
            }

            5 -> {
                val rule = input as String
                this.ruleState.value = rule
                // RULE-SET always maps to SYSTEM, SCRIPT keeps the current value, and any rule not
                // named here resets valuesState to an empty string.
                this.valuesState.value = if (rule == "RULE-SET") "SYSTEM"
                else if (rule == "GEOIP") {
                    val value = this.valuesState.value as String
                    if (!li.m_2.I(value)) value else "CN"
                }
                else if (ph.n_2.i("RULE-SET", "GEOIP", "SCRIPT").contains(rule))
                    this.valuesState.value as String?
                else ""
            }

            6 -> {
                val networkType: String = input as String
                NetworkSelectorDialogKt.networkTypes
                // Picking the type that is already selected changes nothing; switching to TYPE
                // seeds valuesState from ph.m_2.K over networkTypes, and any other type empties
                // it.
                if (networkType != this.ruleState.value as String?) {
                    this.ruleState.value = networkType
                    this.valuesState.value = if (networkType == "TYPE") ph.m_2.K(NetworkSelectorDialogKt.networkTypes) as String? else ""
                }
            }

            7 -> {
                val checked = input as Boolean
                NetworkSelectorDialogKt.networkTypes
                this.ruleState.value = checked
                this.valuesState.value = true
            }

            else -> {
                this.ruleState.value = input as RemoteDashboardProfile
                this.valuesState.value = true
            }
        }
    }
}
