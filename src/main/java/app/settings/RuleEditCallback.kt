/*
 * Handles many form events with one class: the action code fixed at construction picks the branch.
 * Each branch casts the incoming value to the type that action expects and updates the two shared
 * states. Most branches set the primary state from the value, then reset or adjust the secondary
 * so the pair stays consistent. The highest codes instead open an editor section at the given
 * position. A value of the wrong type for the action fails the cast.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.diagnostics.AppInfo
import app.remote.RemoteProfile
import app.ui5.SectionKind
import app.ui5.StructuredEditorContent
import com.calreza.chute.ConfigurationStructuredEditorActivity
import java.util.regex.Pattern
import kotlin.jvm.functions.Function1

/**
 * Both states are untyped here. Each action assumes its own concrete types for them.
 */
class RuleEditCallback(val primaryState: MutableState<Any>,
                       val secondaryState: MutableState<Any>,
                       val action: Int,
) : Function1<Any?, Unit> {

    // The activity is accepted but not used.
    constructor(
        activity: ConfigurationStructuredEditorActivity,
        primaryState: MutableState<Any>,
        secondaryState: MutableState<Any>,
        action: Int,
    ) : this(primaryState, secondaryState, action)

    /**
     * Any code outside 0 to 13, including a negative one, takes the else branch and opens a rule
     * provider section.
     */
    override fun invoke(value: Any?) {
        val primary = primaryState
        val secondary = secondaryState
        when (action) {
            0 -> {
                val newRuleType = value as String
                primary.value = newRuleType
                // For NOT, the secondary list is cut to its first entry, so [a, b, c] becomes [a].
                // A list of one or zero entries is left unchanged.
                if (newRuleType == "NOT" && (secondary.value as List<*>).size > 1) {
                    secondary.value = (secondary.value as List<*>).take(1)
                }
            }
            1 -> {
                val newRuleType = value as String
                primary.value = newRuleType
                if (newRuleType == "GEOIP") {
                    val currentCountry = secondary.value as String
                    // "CN" is filled in only when the country is blank. An existing value is kept.
                    secondary.value = if (currentCountry.isBlank()) "CN" else currentCountry
                }
            }
            2 -> {
                val noResolve = value as Boolean
                primary.value = noResolve
                // Switching this on clears the secondary flag. Switching it off leaves the flag as
                // it was.
                if (noResolve) secondary.value = false
            }
            3 -> {
                val src = value as Boolean
                primary.value = src
                if (src) secondary.value = false
            }
            4 -> {
                val scheme = value as String
                primary.value = scheme
                // Any scheme change clears the secondary flag, whatever the scheme.
                secondary.value = false
            }
            5 -> {
                val newRuleType = value as String
                primary.value = newRuleType
                secondary.value = when {
                    // RULE-SET always resets the secondary to SYSTEM, discarding what was there.
                    newRuleType == "RULE-SET" -> "SYSTEM"
                    newRuleType == "GEOIP" -> {
                        val currentCountry = secondary.value as String
                        if (currentCountry.isBlank()) "CN" else currentCountry
                    }
                    // RULE-SET and GEOIP are matched above, so only SCRIPT reaches this case and
                    // keeps its current value. Every other type gets an empty string.
                    newRuleType in listOf("RULE-SET", "GEOIP", "SCRIPT") -> secondary.value as String
                    else -> ""
                }
            }
            6 -> {
                val app = value as AppInfo
                val selectedType = primary.value as String
                val packageName = app.packageName
                val path = app.sourceDir
                secondary.value = when {
                    // The package name is quoted and anchored, so "com.x" becomes ^\Qcom.x\E$,
                    // matching that name exactly.
                    selectedType == "PROCESS-NAME-REGEX" -> "^${Pattern.quote(packageName)}$"
                    // The source path is used only when it is present and not blank. Otherwise the
                    // package name is used.
                    selectedType == "PROCESS-PATH" && path != null -> {
                        if (path.isBlank()) packageName else path
                    }
                    else -> packageName
                }
            }
            7 -> {
                val newType = value as String
                // Picking the type that is already selected changes nothing, so the entered value
                // is not wiped.
                if (newType != primary.value) {
                    primary.value = newType
                    // TYPE starts from the first entry of TRANSPORT_TYPES. Every other type starts
                    // empty.
                    secondary.value = if (newType == "TYPE") TRANSPORT_TYPES.first() else ""
                }
            }
            8 -> {
                val includeUnmatched = value as Boolean
                primary.value = includeUnmatched
                // After the primary value is stored, the secondary is set to true in every case.
                secondary.value = true
            }
            9 -> {
                val profile = value as RemoteProfile
                primary.value = profile
                secondary.value = true
            }
            10 -> {
                val position = value as Int
                // Actions 10 to 13 and the else branch differ only in the section kind they open.
                StructuredEditorContent.openSection(primary, secondary, SectionKind.Script, position)
            }
            11 -> {
                val position = value as Int
                StructuredEditorContent.openSection(primary, secondary, SectionKind.Policy, position)
            }
            12 -> {
                val position = value as Int
                StructuredEditorContent.openSection(primary, secondary, SectionKind.Group, position)
            }
            13 -> {
                val position = value as Int
                StructuredEditorContent.openSection(primary, secondary, SectionKind.ProxyProvider, position)
            }
            else -> {
                val position = value as Int
                StructuredEditorContent.openSection(primary, secondary, SectionKind.RuleProvider, position)
            }
        }
    }
}
