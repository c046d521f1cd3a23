package app.ui5

import app.converter.StructuredConfigurationDraft
import app.editor.BodyTypeList
import app.editor.EditorError
import app.settings.FormComponents
import app.util2.ActionBatch
import app.util2.PolicyReferences
import app.util2.ProviderNames
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleProbeResult
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyParseException
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R
import app.state.r_2
import u0.v0_2

/**
 * Commit callback of the structured configuration editor. [caseId] selects the section
 * the edited line belongs to; cases 27 and up forward a Tailscale probe result to the UI thread.
 */
class RuleEditAction private constructor(
    private val caseId: Int,
    private val activity: ConfigurationStructuredEditorActivity,
    private val index: Any?,
    private val draftState: v0_2<Any?>,
    private val secondaryState: v0_2<Any?>,
    private val tertiaryState: v0_2<Any?>,
    private val quaternaryState: v0_2<Any?>,
    private val quinaryState: v0_2<Any?>,
    private val launcher: r_2,
    private val enabled: Boolean,
    private val senaryState: v0_2<Any?>,
    private val septenaryState: v0_2<Any?>,
    private val octonaryState: v0_2<Any?>
) : (Any) -> Any {

    /**
     * Overload for callers that pass the activity first and the case id last. It only reorders
     * arguments into the primary constructor, storing index as an Int? for the line-editing cases
     * 0 to 26. Every state parameter has the same type v0_2<Any?>, so swapping two of them still
     * compiles. The caller's argument order must therefore match what the chosen case reads from
     * each slot.
     */
    constructor(
        activity: ConfigurationStructuredEditorActivity,
        index: Int?,
        draftState: v0_2<Any?>,
        secondaryState: v0_2<Any?>,
        tertiaryState: v0_2<Any?>,
        quaternaryState: v0_2<Any?>,
        quinaryState: v0_2<Any?>,
        launcher: r_2,
        enabled: Boolean,
        senaryState: v0_2<Any?>,
        septenaryState: v0_2<Any?>,
        octonaryState: v0_2<Any?>,
        caseId: Int
    ) : this(
        caseId, activity, index,
        draftState, secondaryState, tertiaryState, quaternaryState, quinaryState,
        launcher, enabled, senaryState, septenaryState, octonaryState
    )

    // Tailscale probe callback; the second activity is handed on to the probe task
    constructor(
        activity: ConfigurationStructuredEditorActivity,
        draftState: v0_2<Any?>,
        secondaryState: v0_2<Any?>,
        tertiaryState: v0_2<Any?>,
        enabled: Boolean,
        probeActivity: ConfigurationStructuredEditorActivity,
        launcher: r_2,
        quaternaryState: v0_2<Any?>,
        quinaryState: v0_2<Any?>,
        senaryState: v0_2<Any?>,
        septenaryState: v0_2<Any?>,
        octonaryState: v0_2<Any?>
    ) : this(
        27, activity, probeActivity,
        draftState, secondaryState, tertiaryState, quaternaryState, quinaryState,
        launcher, enabled, senaryState, septenaryState, octonaryState
    )

    /**
     * Same mapping as the overload above, with index and activity swapped at the front. The
     * position of the activity parameter is what lets Kotlin tell these overloads apart, because
     * the other parameters share their types from one overload to the next.
     */
    constructor(
        index: Int?,
        activity: ConfigurationStructuredEditorActivity,
        draftState: v0_2<Any?>,
        secondaryState: v0_2<Any?>,
        tertiaryState: v0_2<Any?>,
        quaternaryState: v0_2<Any?>,
        quinaryState: v0_2<Any?>,
        launcher: r_2,
        enabled: Boolean,
        senaryState: v0_2<Any?>,
        septenaryState: v0_2<Any?>,
        octonaryState: v0_2<Any?>,
        caseId: Int
    ) : this(
        caseId, activity, index,
        draftState, secondaryState, tertiaryState, quaternaryState, quinaryState,
        launcher, enabled, senaryState, septenaryState, octonaryState
    )

    /**
     * Here the activity comes after the Boolean and only four states come before the launcher, so
     * quinaryState moves after the activity. The primary constructor still receives all thirteen
     * values in its own fixed order, with caseId first.
     */
    constructor(
        index: Int?,
        draftState: v0_2<Any?>,
        secondaryState: v0_2<Any?>,
        tertiaryState: v0_2<Any?>,
        quaternaryState: v0_2<Any?>,
        launcher: r_2,
        enabled: Boolean,
        activity: ConfigurationStructuredEditorActivity,
        quinaryState: v0_2<Any?>,
        senaryState: v0_2<Any?>,
        septenaryState: v0_2<Any?>,
        octonaryState: v0_2<Any?>,
        caseId: Int
    ) : this(
        caseId, activity, index,
        draftState, secondaryState, tertiaryState, quaternaryState, quinaryState,
        launcher, enabled, senaryState, septenaryState, octonaryState
    )

    /**
     * Variant with five states before the launcher and the activity after the Boolean. Like the
     * other overloads, it forwards caseId unchanged. Any value outside 0 to 26 therefore reaches
     * the probe branch of invoke, which then needs index to hold an activity rather than an Int?.
     */
    constructor(
        index: Int?,
        draftState: v0_2<Any?>,
        secondaryState: v0_2<Any?>,
        tertiaryState: v0_2<Any?>,
        quaternaryState: v0_2<Any?>,
        quinaryState: v0_2<Any?>,
        launcher: r_2,
        enabled: Boolean,
        activity: ConfigurationStructuredEditorActivity,
        senaryState: v0_2<Any?>,
        septenaryState: v0_2<Any?>,
        octonaryState: v0_2<Any?>,
        caseId: Int
    ) : this(
        caseId, activity, index,
        draftState, secondaryState, tertiaryState, quaternaryState, quinaryState,
        launcher, enabled, senaryState, septenaryState, octonaryState
    )

    // ==================== Functional Cases ====================

    private fun applyRuleLine(value: Any) {
        // Cases 0 and 2 both dispatch here. The cast throws ClassCastException if index holds the
        // probe activity, so this method needs an instance built by one of the Int? overloads. A
        // null index is passed on to replaceLine as it is.
        val index = this.index as Int?
        val input = value as String
        // In the plain update cases, draftState holds the StructuredConfigurationDraft itself and
        // the next states are handed to navigateBack. There is no parse step, so the input string
        // reaches replaceLine unchecked.
        val draftState = this.draftState
        val snapshot = draftState.value as StructuredConfigurationDraft
        // copy replaces only the rules text, and every other section keeps its value. The new
        // draft is written back through the state, so later reads of draftState see the change.
        draftState.value = snapshot.copy(rules = FormComponents.replaceLine(snapshot.rules, input, index))
        // Called after the state write, so the editor leaves the line screen with the updated
        // draft already stored. The trailing false is the same in every case of this class.
        StructuredEditorContent.navigateBack(
            this.secondaryState, this.tertiaryState, this.quaternaryState, this.launcher, this.enabled,
            this.activity, this.quinaryState, this.senaryState, this.septenaryState, this.octonaryState, false
        )
    }

    /**
     * Validates a rule-provider line against the current provider lines and inline ruleset names.
     * In this case draftState holds the draft and secondaryState receives the error text. That is
     * the reverse of most validating cases; cases 19, 20, 25 and 26 share this layout.
     */
    private fun applyRuleProviderValidation(value: Any) {
        val index = this.index as Int?
        val draftState = this.draftState
        val input = value as String

        // runCatching turns any exception from the validator into a failure value, so it never
        // escapes invoke.
        val validated = runCatching {
            // Both the existing ruleProviderRules and the inline ruleset names are read from the
            // current draft before anything is written.
            BodyTypeList.validateRuleProvider(
                input,
                (draftState.value as StructuredConfigurationDraft).ruleProviderRules,
                (draftState.value as StructuredConfigurationDraft).inlineRulesetNames()
            )
        }

        val parseFailure = validated.exceptionOrNull()
        val secondaryState = this.secondaryState
        if (parseFailure == null) {
            // getOrThrow cannot throw here, because the failure was checked to be null. The
            // validator's returned string, not the raw input, is what gets stored.
            val encoded = validated.getOrThrow()
            val snapshot = draftState.value as StructuredConfigurationDraft
            // The encoded line goes into the rules section, replacing the line at index.
            // ruleProviderRules itself is not modified by this case.
            draftState.value = snapshot.copy(rules = FormComponents.replaceLine(snapshot.rules, encoded, index))
            // secondaryState, the error field in this layout, is passed in the ninth slot of
            // navigateBack. That is the slot where the other validating cases pass their own error
            // state.
            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, secondaryState, this.octonaryState, false
            )
        } else {
            // On failure the draft is left untouched and no navigation happens. A null exception
            // message falls back to the exception's toString, so the error field is never set to
            // null here.
            secondaryState.value = parseFailure.message ?: parseFailure.toString()
        }
    }

    /**
     * Checks the line by building a KLRule. Here draftState is the error field and secondaryState
     * holds the draft. Cases 3, 5, 7, 9, 11, 13, 16, 21, 22 and 24 share this layout.
     */
    private fun applyRuleValidation(value: Any) {
        val index = this.index as Int?
        val input = value as String

        val parseFailure = runCatching {
            // KLRule reports problems through its error property as well as by throwing. A
            // non-null error is rethrown as IllegalStateException, so both kinds of failure take
            // the same path, with the error's toString as the message.
            val result = KLRule(input)
            if (result.error != null) {
                throw IllegalStateException(result.error!!.toString())
            }
            result
        }.exceptionOrNull()

        val draftState = this.draftState
        if (parseFailure != null) {
            // The parsed rule itself is discarded; only whether parsing succeeded matters. On
            // failure the draft in secondaryState is not touched.
            draftState.value = parseFailure.message ?: parseFailure.toString()
        } else {
            val secondaryState = this.secondaryState
            val snapshot = secondaryState.value as StructuredConfigurationDraft
            // The raw input string is stored, not a re-serialized KLRule.
            secondaryState.value = snapshot.copy(rules = FormComponents.replaceLine(snapshot.rules, input, index))
            // draftState, now the error field, is handed to navigateBack in the slot where the
            // reverse-layout cases pass secondaryState.
            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, draftState, this.octonaryState, false
            )
        }
    }

    /**
     * Unvalidated host edit. It has the same shape as applyRuleLine but writes the hosts section.
     */
    private fun applyHostUpdate(value: Any) {
        val index = this.index as Int?
        val input = value as String
        val draftState = this.draftState
        val snapshot = draftState.value as StructuredConfigurationDraft
        draftState.value = snapshot.copy(hosts = FormComponents.replaceLine(snapshot.hosts, input, index))
        StructuredEditorContent.navigateBack(
            this.secondaryState, this.tertiaryState, this.quaternaryState, this.launcher, this.enabled,
            this.activity, this.quinaryState, this.senaryState, this.septenaryState, this.octonaryState, false
        )
    }

    private fun applyHostValidation(value: Any) {
        val index = this.index as Int?
        val input = value as String

        // Only the exception is kept here. A successful KLHost is dropped and built again below.
        val parseFailure = runCatching { KLHost(input) }.exceptionOrNull()
        val errorMsg = parseFailure?.let { it.message ?: it.toString() }

        val draftState = this.draftState
        if (errorMsg != null) {
            draftState.value = errorMsg
        } else {
            val secondaryState = this.secondaryState
            val snapshot = secondaryState.value as StructuredConfigurationDraft
            // Unlike the rule case, the stored line is KLHost(input).toString(). The host is
            // parsed a second time and saved in the form KLHost prints, not as the user typed it.
            // This second parse runs outside runCatching.
            secondaryState.value = snapshot.copy(
                hosts = FormComponents.replaceLine(snapshot.hosts, KLHost(input).toString(), index)
            )
            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, draftState, this.octonaryState, false
            )
        }
    }

    /**
     * Unvalidated header-rewrite edit. It writes headerRewriteRules and leaves every other section
     * as it was.
     */
    private fun applyHeaderRewrite(value: Any) {
        val index = this.index as Int?
        val input = value as String
        val draftState = this.draftState
        val snapshot = draftState.value as StructuredConfigurationDraft
        draftState.value = snapshot.copy(
            headerRewriteRules = FormComponents.replaceLine(snapshot.headerRewriteRules, input, index)
        )
        StructuredEditorContent.navigateBack(
            this.secondaryState, this.tertiaryState, this.quaternaryState, this.launcher, this.enabled,
            this.activity, this.quinaryState, this.senaryState, this.septenaryState, this.octonaryState, false
        )
    }

    private fun applyHeaderRewriteValidation(value: Any) {
        val index = this.index as Int?
        val input = value as String

        // A thrown exception is the only failure signal checked for KLHeaderRewrite. Unlike the
        // host and URL cases, the raw input is stored rather than the parsed object's text.
        val parseFailure = runCatching { KLHeaderRewrite(input) }.exceptionOrNull()
        val errorMsg = parseFailure?.let { it.message ?: it.toString() }

        val draftState = this.draftState
        if (errorMsg != null) {
            draftState.value = errorMsg
        } else {
            val secondaryState = this.secondaryState
            val snapshot = secondaryState.value as StructuredConfigurationDraft
            secondaryState.value = snapshot.copy(
                headerRewriteRules = FormComponents.replaceLine(snapshot.headerRewriteRules, input, index)
            )
            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, draftState, this.octonaryState, false
            )
        }
    }

    /**
     * Unvalidated URL-rewrite edit that writes only urlRewriteRules before leaving the screen.
     */
    private fun applyUrlRewrite(value: Any) {
        val index = this.index as Int?
        val input = value as String
        val draftState = this.draftState
        val snapshot = draftState.value as StructuredConfigurationDraft
        draftState.value = snapshot.copy(
            urlRewriteRules = FormComponents.replaceLine(snapshot.urlRewriteRules, input, index)
        )
        StructuredEditorContent.navigateBack(
            this.secondaryState, this.tertiaryState, this.quaternaryState, this.launcher, this.enabled,
            this.activity, this.quinaryState, this.senaryState, this.septenaryState, this.octonaryState, false
        )
    }

    private fun applyUrlRewriteValidation(value: Any) {
        val index = this.index as Int?
        val input = value as String

        // Parsing is used only as a check here; the object is built again when the line is stored.
        val parseFailure = runCatching { KLURLRewrite(input) }.exceptionOrNull()
        val errorMsg = parseFailure?.let { it.message ?: it.toString() }

        val draftState = this.draftState
        if (errorMsg != null) {
            draftState.value = errorMsg
        } else {
            val secondaryState = this.secondaryState
            val snapshot = secondaryState.value as StructuredConfigurationDraft
            // As in the host case, the line is saved in KLURLRewrite's printed form, from a second
            // parse of the same input.
            secondaryState.value = snapshot.copy(
                urlRewriteRules = FormComponents.replaceLine(
                    snapshot.urlRewriteRules, KLURLRewrite(input).toString(), index
                )
            )
            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, draftState, this.octonaryState, false
            )
        }
    }

    /**
     * Unvalidated body-rewrite edit that writes only bodyRewriteRules.
     */
    private fun applyBodyRewrite(value: Any) {
        val index = this.index as Int?
        val input = value as String
        val draftState = this.draftState
        val snapshot = draftState.value as StructuredConfigurationDraft
        draftState.value = snapshot.copy(
            bodyRewriteRules = FormComponents.replaceLine(snapshot.bodyRewriteRules, input, index)
        )
        StructuredEditorContent.navigateBack(
            this.secondaryState, this.tertiaryState, this.quaternaryState, this.launcher, this.enabled,
            this.activity, this.quinaryState, this.senaryState, this.septenaryState, this.octonaryState, false
        )
    }

    private fun applyBodyRewriteValidation(value: Any) {
        val index = this.index as Int?
        val activity = this.activity
        val input = value as String

        val parseFailure = runCatching {
            // KLBodyRewrite.parse returns null for a line it cannot read. The elvis operator turns
            // that null into an exception carrying the invalid-body-rewrite message, so null
            // results and thrown failures reach the same error path.
            KLBodyRewrite.parse(input)
                ?: throw IllegalStateException(activity.getString(R.string.el_error_invalid_body_rewrite))
        }.exceptionOrNull()

        val draftState = this.draftState
        if (parseFailure != null) {
            draftState.value = parseFailure.message ?: parseFailure.toString()
        } else {
            val secondaryState = this.secondaryState
            val snapshot = secondaryState.value as StructuredConfigurationDraft
            // The raw input is stored; the parsed body rewrite is not kept.
            secondaryState.value = snapshot.copy(
                bodyRewriteRules = FormComponents.replaceLine(snapshot.bodyRewriteRules, input, index)
            )
            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, draftState, this.octonaryState, false
            )
        }
    }

    /**
     * Unvalidated script edit that also carries a rename over to references elsewhere in the
     * draft.
     */
    private fun applyScriptUpdate(value: Any) {
        val index = this.index as Int?
        val input = value as String
        val draftState = this.draftState
        // The old line must be read before replaceLine runs, because afterwards the line at index
        // is already the new text.
        val scriptLines = FormComponents.splitLines((draftState.value as StructuredConfigurationDraft).scriptRules)
        // A null index becomes -1, which getOrNull maps to null, so adding a line never triggers a
        // rename. An index past the end behaves the same way.
        val oldLine = scriptLines.getOrNull(index ?: -1)
        // Names are compared after ProviderNames.normalize. Two lines whose normalized names match
        // count as unchanged.
        val oldName = oldLine?.let { ProviderNames.normalize(it) }

        val snapshot = draftState.value as StructuredConfigurationDraft
        draftState.value = snapshot.copy(
            scriptRules = FormComponents.replaceLine(snapshot.scriptRules, input, index)
        )

        // A renamed script is renamed wherever the draft refers to it
        val newName = ProviderNames.normalize(input)
        // The rename runs only when both names are non-blank and differ. The second write to
        // draftState is built from the first one's result, so the stored draft holds both the new
        // line and the renamed references.
        if (oldName != null && !oldName.isBlank() && !newName.isBlank() && oldName != newName) {
            val updatedDraft = draftState.value as StructuredConfigurationDraft
            draftState.value = PolicyReferences.renameScriptRefs(updatedDraft, oldName, newName)
        }

        StructuredEditorContent.navigateBack(
            this.secondaryState, this.tertiaryState, this.quaternaryState, this.launcher, this.enabled,
            this.activity, this.quinaryState, this.senaryState, this.septenaryState, this.octonaryState, false
        )
    }

    /**
     * Validating script edit. The input must have the form name = expression.
     */
    private fun applyScriptRule(value: Any) {
        val index = this.index as Int?
        val activity = this.activity
        val input = value as String

        val parseFailure = runCatching {
            // The line is split at the first '=' only, so the expression may contain more '='
            // characters. For example, in "a = b == c" the name is "a" and the expression is "b ==
            // c", both trimmed. A line with no '=' fails with the missing-equals message before
            // any parse.
            val eqIdx = input.indexOf('=')
            if (eqIdx < 0) {
                throw IllegalStateException(activity.getString(R.string.el_error_missing_equals))
            }
            val scriptName = input.substring(0, eqIdx).trim()
            val scriptExpr = input.substring(eqIdx + 1).trim()
            // A null from KLSJSScript.parse becomes the invalid-script message. The parsed script
            // is not kept.
            KLSJSScript.parse(scriptName, scriptExpr)
                ?: throw IllegalStateException(activity.getString(R.string.el_error_invalid_script))
        }.exceptionOrNull()

        val draftState = this.draftState
        if (parseFailure != null) {
            draftState.value = parseFailure.message ?: parseFailure.toString()
        } else {
            val secondaryState = this.secondaryState
            // The old name is read from secondaryState, which holds the draft in this layout,
            // before the line is replaced.
            val scriptLines = FormComponents.splitLines(
                (secondaryState.value as StructuredConfigurationDraft).scriptRules
            )
            val oldLine = scriptLines.getOrNull(index ?: -1)
            val oldName = oldLine?.let { ProviderNames.normalize(it) }

            val snapshot = secondaryState.value as StructuredConfigurationDraft
            secondaryState.value = snapshot.copy(
                scriptRules = FormComponents.replaceLine(snapshot.scriptRules, input, index)
            )

            val newName = ProviderNames.normalize(input)
            // Same rename rule as case 12, applied to the draft in secondaryState after the new
            // line is in place.
            if (oldName != null && !oldName.isBlank() && !newName.isBlank() && oldName != newName) {
                val updatedDraft = secondaryState.value as StructuredConfigurationDraft
                secondaryState.value = PolicyReferences.renameScriptRefs(updatedDraft, oldName, newName)
            }

            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, draftState, this.octonaryState, false
            )
        }
    }

    /**
     * Unvalidated tag edit that writes only the tags section.
     */
    private fun applyTagUpdate(value: Any) {
        val index = this.index as Int?
        val input = value as String
        val draftState = this.draftState
        val snapshot = draftState.value as StructuredConfigurationDraft
        draftState.value = snapshot.copy(tags = FormComponents.replaceLine(snapshot.tags, input, index))
        StructuredEditorContent.navigateBack(
            this.secondaryState, this.tertiaryState, this.quaternaryState, this.launcher, this.enabled,
            this.activity, this.quinaryState, this.senaryState, this.septenaryState, this.octonaryState, false
        )
    }

    /**
     * Unvalidated SSID-suspend edit that writes only ssidSuspendRules.
     */
    private fun applySuspendRuleUpdate(value: Any) {
        val index = this.index as Int?
        val input = value as String
        val draftState = this.draftState
        val snapshot = draftState.value as StructuredConfigurationDraft
        draftState.value = snapshot.copy(
            ssidSuspendRules = FormComponents.replaceLine(snapshot.ssidSuspendRules, input, index)
        )
        StructuredEditorContent.navigateBack(
            this.secondaryState, this.tertiaryState, this.quaternaryState, this.launcher, this.enabled,
            this.activity, this.quinaryState, this.senaryState, this.septenaryState, this.octonaryState, false
        )
    }

    private fun applySuspendRule(value: Any) {
        val index = this.index as Int?
        val input = value as String

        // KLSSIDSuspend is built only to see whether it throws; the object is discarded.
        val parseFailure = runCatching { KLSSIDSuspend(input) }.exceptionOrNull()

        val draftState = this.draftState
        if (parseFailure != null) {
            draftState.value = parseFailure.message ?: parseFailure.toString()
        } else {
            val secondaryState = this.secondaryState
            val snapshot = secondaryState.value as StructuredConfigurationDraft
            secondaryState.value = snapshot.copy(
                ssidSuspendRules = FormComponents.replaceLine(snapshot.ssidSuspendRules, input, index)
            )
            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, draftState, this.octonaryState, false
            )
        }
    }

    /**
     * The auth section is kept as a packed array, so this edit round-trips it. The array is
     * unpacked, formatted as text, has its line at index replaced, and is then split back into
     * lines and packed again.
     */
    private fun applyAuthLine(value: Any) {
        val index = this.index as Int?
        val input = value as String
        val draftState = this.draftState
        val snapshot = draftState.value as StructuredConfigurationDraft
        val unpackedAuth = ActionBatch.unpack(snapshot.authArray)
        val formatted = AuthTextFormatter.format(unpackedAuth)
        // index is applied to the formatted text, not to the packed array itself.
        val replaced = FormComponents.replaceLine(formatted, input, index)
        val lines = FormComponents.splitLines(replaced)
        // The whole array is rebuilt from the split lines and written back in one copy. Every
        // other section keeps its value.
        draftState.value = snapshot.copy(authArray = ActionBatch.pack(lines))
        StructuredEditorContent.navigateBack(
            this.secondaryState, this.tertiaryState, this.quaternaryState, this.launcher, this.enabled,
            this.activity, this.quinaryState, this.senaryState, this.septenaryState, this.octonaryState, false
        )
    }

    /**
     * Unvalidated mock edit that writes only mockRules.
     */
    private fun applyMockUpdate(value: Any) {
        val index = this.index as Int?
        val input = value as String
        val draftState = this.draftState
        val snapshot = draftState.value as StructuredConfigurationDraft
        draftState.value = snapshot.copy(mockRules = FormComponents.replaceLine(snapshot.mockRules, input, index))
        StructuredEditorContent.navigateBack(
            this.secondaryState, this.tertiaryState, this.quaternaryState, this.launcher, this.enabled,
            this.activity, this.quinaryState, this.senaryState, this.septenaryState, this.octonaryState, false
        )
    }

    /**
     * Checks that the policy's name does not clash with another policy or any policy group before
     * storing it. Here draftState holds the draft and secondaryState the error. Unlike case 20, no
     * references are renamed.
     */
    private fun applyPolicyNames(value: Any) {
        val index = this.index as Int?
        val input = value as String

        // A line that KLPolicy cannot parse, or one that yields a null name, gives an empty
        // selfName rather than an error. This case does not reject the line as malformed.
        val selfName = runCatching { KLPolicy(input).name }.getOrNull() ?: ""

        val draftState = this.draftState
        val policyLines = FormComponents.splitLines((draftState.value as StructuredConfigurationDraft).policies)

        val siblingNames = ArrayList<String>()
        var lineIdx = 0
        for (line in policyLines) {
            if (index == null || lineIdx != index) {
                siblingNames.add(line)
            }
            lineIdx++
        }

        val parsedPolicyNames = ArrayList<String>()
        // Sibling lines that fail to parse, or that parse with a null name, are skipped silently
        // instead of failing the edit.
        for (sibLine in siblingNames) {
            runCatching {
                KLPolicy(sibLine).name
            }.onSuccess { parsed -> if (parsed != null) parsedPolicyNames.add(parsed) }
        }

        // Group names are collected from every group line without excluding any. Policies and
        // groups are checked together as one set of names.
        val groupLines = FormComponents.splitLines((draftState.value as StructuredConfigurationDraft).policyGroups)
        val parsedGroupNames = ArrayList<String>()
        for (groupLine in groupLines) {
            runCatching {
                KLPolicyGroup(groupLine).name
            }.onSuccess { parsed -> if (parsed != null) parsedGroupNames.add(parsed) }
        }

        val allSiblingNames = parsedPolicyNames + parsedGroupNames
        val activity = this.activity
        // A non-null result is stored as the error text and stops the edit. A null result lets the
        // line be stored.
        val duplicateError = ConfigurationStructuredEditorActivity.findDuplicateName(activity, selfName, allSiblingNames)
        val secondaryState = this.secondaryState
        if (duplicateError != null) {
            secondaryState.value = duplicateError
        } else {
            val snapshot = draftState.value as StructuredConfigurationDraft
            draftState.value = snapshot.copy(policies = FormComponents.replaceLine(snapshot.policies, input, index))
            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, secondaryState, this.octonaryState, false
            )
        }
    }

    /**
     * Runs the same duplicate check as case 19. When the policy's name changes, it then renames
     * references to it across the draft.
     */
    private fun applyPolicyNamesWithFallback(value: Any) {
        val index = this.index as Int?
        val input = value as String

        val selfName = runCatching { KLPolicy(input).name }.getOrNull() ?: ""

        val draftState = this.draftState
        val policyLines = FormComponents.splitLines((draftState.value as StructuredConfigurationDraft).policies)

        val siblingNames = ArrayList<String>()
        var lineIdx = 0
        for (line in policyLines) {
            if (index == null || lineIdx != index) {
                siblingNames.add(line)
            }
            lineIdx++
        }

        val parsedPolicyNames = ArrayList<String>()
        for (sibLine in siblingNames) {
            runCatching {
                KLPolicy(sibLine).name
            }.onSuccess { parsed -> if (parsed != null) parsedPolicyNames.add(parsed) }
        }

        val groupLines = FormComponents.splitLines((draftState.value as StructuredConfigurationDraft).policyGroups)
        val parsedGroupNames = ArrayList<String>()
        for (groupLine in groupLines) {
            runCatching {
                KLPolicyGroup(groupLine).name
            }.onSuccess { parsed -> if (parsed != null) parsedGroupNames.add(parsed) }
        }

        val allSiblingNames = parsedPolicyNames + parsedGroupNames
        val activity = this.activity
        val duplicateError = ConfigurationStructuredEditorActivity.findDuplicateName(activity, selfName, allSiblingNames)
        val secondaryState = this.secondaryState
        if (duplicateError != null) {
            secondaryState.value = duplicateError
        } else {
            // The old name is parsed from the line still at index, before it is replaced. If that
            // line is missing or cannot be parsed, oldProviderName stays null and no rename
            // happens.
            val originalLines = FormComponents.splitLines((draftState.value as StructuredConfigurationDraft).policies)
            val originalLine = originalLines.getOrNull(index ?: -1)
            var oldProviderName: String? = null
            if (originalLine != null) {
                oldProviderName = runCatching { KLPolicy(originalLine).name }.getOrNull()
            }

            val snapshot = draftState.value as StructuredConfigurationDraft
            // The raw input is stored here, while selfName came from parsing it.
            draftState.value = snapshot.copy(policies = FormComponents.replaceLine(snapshot.policies, input, index))

            // A renamed policy is renamed wherever the draft refers to it
            if (oldProviderName != null && !oldProviderName.isBlank() && !selfName.isBlank() && oldProviderName != selfName) {
                // renameNamedRefs is applied to the draft that already holds the new line, so both
                // changes end up in one stored value.
                val updatedDraft = draftState.value as StructuredConfigurationDraft
                draftState.value = PolicyReferences.renameNamedRefs(updatedDraft, oldProviderName, selfName)
            }

            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, secondaryState, this.octonaryState, false
            )
        }
    }

    /**
     * Validating mock edit. A thrown exception from KLMock is the only failure signal, and the raw
     * input is stored on success.
     */
    private fun applyMockRule(value: Any) {
        val index = this.index as Int?
        val input = value as String

        val parseFailure = runCatching { KLMock(input) }.exceptionOrNull()
        val errorMsg = parseFailure?.let { it.message ?: it.toString() }

        val draftState = this.draftState
        if (errorMsg != null) {
            draftState.value = errorMsg
        } else {
            val secondaryState = this.secondaryState
            val snapshot = secondaryState.value as StructuredConfigurationDraft
            secondaryState.value = snapshot.copy(
                mockRules = FormComponents.replaceLine(snapshot.mockRules, input, index)
            )
            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, draftState, this.octonaryState, false
            )
        }
    }

    /**
     * Fullest policy check: parse, check for duplicate names, store, then rename references. Here
     * draftState receives both the parse error and the duplicate error, and secondaryState holds
     * the draft.
     */
    private fun applyPolicyLine(value: Any) {
        val index = this.index as Int?
        val input = value as String

        var error: EditorError? = null
        // Parsing uses the trimmed input. Only Exception is caught, so other Throwables pass
        // through invoke.
        try {
            val trimmed = input.trim()
            KLPolicy(trimmed)
        } catch (exc: Exception) {
            // Only a KLPolicyParseException contributes its own message, trimmed. Any other
            // exception, or a blank message, leaves EditorError with a null message, so the
            // generic illegal-policy string is shown below.
            val parseExc = exc as? KLPolicyParseException
            val msg = parseExc?.message?.trim()
            error = EditorError(if (msg != null && msg.length > 0) msg else null)
        }

        val activity = this.activity
        val draftState = this.draftState
        val err = error
        if (err != null) {
            // The generic illegal-policy text is shown whenever the parse error carried no usable
            // message.
            draftState.value = err.message ?: activity.getString(R.string.ef_policy_illegal_policy)
        } else {
            // selfName is parsed from the untrimmed input, while the parse check above and the
            // stored line both use input.trim().
            val selfName = runCatching { KLPolicy(input).name }.getOrNull() ?: ""

            val secondaryState = this.secondaryState
            val policyLines = FormComponents.splitLines(
                (secondaryState.value as StructuredConfigurationDraft).policies
            )

            // Every policy line except the one at index is collected. A null index keeps them all.
            val siblingNames = ArrayList<String>()
            var lineIdx = 0
            for (line in policyLines) {
                if (index == null || lineIdx != index) {
                    siblingNames.add(line)
                }
                lineIdx++
            }

            val parsedPolicyNames = ArrayList<String>()
            for (sibLine in siblingNames) {
                runCatching {
                    KLPolicy(sibLine).name
                }.onSuccess { parsed -> if (parsed != null) parsedPolicyNames.add(parsed) }
            }

            // All group names take part, so a policy may not reuse a group's name.
            val groupLines = FormComponents.splitLines(
                (secondaryState.value as StructuredConfigurationDraft).policyGroups
            )
            val parsedGroupNames = ArrayList<String>()
            for (groupLine in groupLines) {
                runCatching {
                    KLPolicyGroup(groupLine).name
                }.onSuccess { parsed -> if (parsed != null) parsedGroupNames.add(parsed) }
            }

            val duplicateError = ConfigurationStructuredEditorActivity.findDuplicateName(
                activity, selfName, parsedPolicyNames + parsedGroupNames
            )
            if (duplicateError != null) {
                draftState.value = duplicateError
            } else {
                val originalLines = FormComponents.splitLines(
                    (secondaryState.value as StructuredConfigurationDraft).policies
                )
                // The old line is read before the replacement. A null or out-of-range index gives
                // null and skips the rename.
                val originalLine = originalLines.getOrNull(index ?: -1)
                var oldProviderName: String? = null
                if (originalLine != null) {
                    oldProviderName = runCatching { KLPolicy(originalLine).name }.getOrNull()
                }

                val snapshot = secondaryState.value as StructuredConfigurationDraft
                // The trimmed input is stored, so surrounding whitespace is not saved in this
                // case.
                secondaryState.value = snapshot.copy(
                    policies = FormComponents.replaceLine(snapshot.policies, input.trim(), index)
                )

                // The rename runs only when the old and new names are both non-blank and differ as
                // strings. It is applied to the draft that already holds the new line.
                if (oldProviderName != null && !oldProviderName.isBlank() && !selfName.isBlank() && oldProviderName != selfName) {
                    val updatedDraft = secondaryState.value as StructuredConfigurationDraft
                    secondaryState.value = PolicyReferences.renameNamedRefs(updatedDraft, oldProviderName, selfName)
                }

                StructuredEditorContent.navigateBack(
                    this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                    this.activity, this.senaryState, this.septenaryState, draftState, this.octonaryState, false
                )
            }
        }
    }

    /**
     * Unvalidated policy-group edit. It writes only policyGroups and renames no references.
     */
    private fun applyPolicyGroupUpdate(value: Any) {
        val index = this.index as Int?
        val input = value as String
        val draftState = this.draftState
        val snapshot = draftState.value as StructuredConfigurationDraft
        draftState.value = snapshot.copy(
            policyGroups = FormComponents.replaceLine(snapshot.policyGroups, input, index)
        )
        StructuredEditorContent.navigateBack(
            this.secondaryState, this.tertiaryState, this.quaternaryState, this.launcher, this.enabled,
            this.activity, this.quinaryState, this.senaryState, this.septenaryState, this.octonaryState, false
        )
    }

    /**
     * Validating group edit: parse, check for duplicate names against the other groups and all
     * policies, store, then rename references.
     */
    private fun applyPolicyGroupLine(value: Any) {
        val index = this.index as Int?
        val input = value as String

        val parseFailure = runCatching { KLPolicyGroup(input) }.exceptionOrNull()
        val errorMsg = parseFailure?.let { it.message ?: it.toString() }

        val draftState = this.draftState
        if (errorMsg != null) {
            draftState.value = errorMsg
        } else {
            // KLPolicyGroup was just parsed without error, but a null name still gives an empty
            // selfName.
            val selfName = runCatching { KLPolicyGroup(input).name }.getOrNull() ?: ""

            val secondaryState = this.secondaryState
            val groupLines = FormComponents.splitLines(
                (secondaryState.value as StructuredConfigurationDraft).policyGroups
            )

            // The group at index is left out, so a group keeps its own name without counting as a
            // duplicate.
            val siblingGroups = ArrayList<String>()
            var lineIdx = 0
            for (line in groupLines) {
                if (index == null || lineIdx != index) {
                    siblingGroups.add(line)
                }
                lineIdx++
            }

            val parsedGroupNames = ArrayList<String>()
            for (sibLine in siblingGroups) {
                runCatching {
                    KLPolicyGroup(sibLine).name
                }.onSuccess { parsed -> if (parsed != null) parsedGroupNames.add(parsed) }
            }

            // Every policy name joins the check, so a group may not reuse a policy's name.
            val policyLines = FormComponents.splitLines(
                (secondaryState.value as StructuredConfigurationDraft).policies
            )
            val parsedPolicyNames = ArrayList<String>()
            for (policyLine in policyLines) {
                runCatching {
                    KLPolicy(policyLine).name
                }.onSuccess { parsed -> if (parsed != null) parsedPolicyNames.add(parsed) }
            }

            val allSiblingNames = parsedGroupNames + parsedPolicyNames
            val activity = this.activity
            val duplicateError = ConfigurationStructuredEditorActivity.findDuplicateName(activity, selfName, allSiblingNames)
            if (duplicateError != null) {
                // On a duplicate name, draftState (the error field in this layout) gets the
                // message and the draft is not changed.
                draftState.value = duplicateError
            } else {
                val originalLines = FormComponents.splitLines(
                    (secondaryState.value as StructuredConfigurationDraft).policyGroups
                )
                // The old group name comes from the line at index before replaceLine overwrites
                // it.
                val originalLine = originalLines.getOrNull(index ?: -1)
                var oldGroupName: String? = null
                if (originalLine != null) {
                    oldGroupName = runCatching { KLPolicyGroup(originalLine).name }.getOrNull()
                }

                val snapshot = secondaryState.value as StructuredConfigurationDraft
                secondaryState.value = snapshot.copy(
                    policyGroups = FormComponents.replaceLine(snapshot.policyGroups, input, index)
                )

                // A renamed group is renamed wherever the draft refers to it
                if (oldGroupName != null && !oldGroupName.isBlank() && !selfName.isBlank() && oldGroupName != selfName) {
                    val updatedDraft = secondaryState.value as StructuredConfigurationDraft
                    // The inner check repeats the blank tests and also asks
                    // PolicyReferences.isSameName. If that reports the names as the same, the
                    // draft is stored unchanged, even though the plain string comparison saw a
                    // difference. Otherwise findGroupReferences collects the references to the old
                    // name in the updated draft, and renameReferences rewrites them to selfName.
                    secondaryState.value =
                        if (!oldGroupName.isBlank() && !selfName.isBlank() && !PolicyReferences.isSameName(oldGroupName, selfName)) {
                            PolicyReferences.renameReferences(
                                updatedDraft,
                                PolicyReferences.findGroupReferences(oldGroupName, updatedDraft),
                                oldGroupName,
                                selfName
                            )
                        } else {
                            updatedDraft
                        }
                }

                StructuredEditorContent.navigateBack(
                    this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                    this.activity, this.senaryState, this.septenaryState, draftState, this.octonaryState, false
                )
            }
        }
    }

    /**
     * Checks a provider line for a duplicate name and renames references when the name changes.
     * Names come from ProviderNames.normalize, not from a parser, so no line is rejected as
     * malformed here. draftState holds the draft and secondaryState the error.
     */
    private fun applyProviderLine(value: Any) {
        val index = this.index as Int?
        val input = value as String
        val draftState = this.draftState
        val providerLines = FormComponents.splitLines((draftState.value as StructuredConfigurationDraft).providers)

        // Every provider line except the one at index is collected. With a null index, all lines
        // take part.
        val filteredProviders = ArrayList<String>()
        var providerIdx = 0
        for (line in providerLines) {
            if (index == null || providerIdx != index) {
                filteredProviders.add(line)
            }
            providerIdx++
        }

        val normalizedExisting = ArrayList<String>()
        for (line in filteredProviders) {
            normalizedExisting.add(ProviderNames.normalize(line))
        }

        val normalizedNew = ProviderNames.normalize(input)
        val activity = this.activity
        // The comparison uses normalized names, so two lines whose normalized names match count as
        // duplicates even if their raw text differs.
        val duplicateError = ConfigurationStructuredEditorActivity.findDuplicateName(activity, normalizedNew, normalizedExisting)
        val secondaryState = this.secondaryState
        if (duplicateError != null) {
            secondaryState.value = duplicateError
        } else {
            var oldProviderName: String? = null
            val originalLines = FormComponents.splitLines((draftState.value as StructuredConfigurationDraft).providers)
            // The line at index is read before replacement. A null index maps to -1, which yields
            // null and skips the rename.
            val originalLine = originalLines.getOrNull(index ?: -1)
            if (originalLine != null) {
                oldProviderName = ProviderNames.normalize(originalLine)
            }

            val snapshot = draftState.value as StructuredConfigurationDraft
            draftState.value = snapshot.copy(providers = FormComponents.replaceLine(snapshot.providers, input, index))

            // Normalizes the same input a second time, giving the same value as normalizedNew.
            val normNew = ProviderNames.normalize(input)
            if (oldProviderName != null && !oldProviderName.isBlank() && !normNew.isBlank() && oldProviderName != normNew) {
                val updatedDraft = draftState.value as StructuredConfigurationDraft
                // As in the group case, references are rewritten only if isSameName also reports
                // the names as different. findProviderReferences is run on the draft that already
                // contains the new line.
                draftState.value =
                    if (!oldProviderName.isBlank() && !normNew.isBlank() && !PolicyReferences.isSameName(oldProviderName, normNew)) {
                        PolicyReferences.renameReferences(
                            updatedDraft,
                            PolicyReferences.findProviderReferences(oldProviderName, updatedDraft),
                            oldProviderName,
                            normNew
                        )
                    } else {
                        updatedDraft
                    }
            }

            // secondaryState, the error field here, takes the ninth slot of navigateBack.
            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, secondaryState, this.octonaryState, false
            )
        }
    }

    /**
     * Same flow as case 25, but on ruleProviderRules. References are found with
     * findRuleProviderReferences. Names are not checked against the regular provider section.
     */
    private fun applyRuleProviderLine(value: Any) {
        val index = this.index as Int?
        val input = value as String
        val draftState = this.draftState
        val providerLines = FormComponents.splitLines(
            (draftState.value as StructuredConfigurationDraft).ruleProviderRules
        )

        val filteredProviders = ArrayList<String>()
        var providerIdx = 0
        for (line in providerLines) {
            if (index == null || providerIdx != index) {
                filteredProviders.add(line)
            }
            providerIdx++
        }

        val normalizedExisting = ArrayList<String>()
        for (line in filteredProviders) {
            normalizedExisting.add(ProviderNames.normalize(line))
        }

        // Duplicate detection again uses normalized names, taken only from the other rule-provider
        // lines.
        val normalizedNew = ProviderNames.normalize(input)
        val activity = this.activity
        val duplicateError = ConfigurationStructuredEditorActivity.findDuplicateName(activity, normalizedNew, normalizedExisting)
        val secondaryState = this.secondaryState
        if (duplicateError != null) {
            secondaryState.value = duplicateError
        } else {
            var oldProviderName: String? = null
            val originalLines = FormComponents.splitLines(
                (draftState.value as StructuredConfigurationDraft).ruleProviderRules
            )
            // The old name is taken from the line still at index before replaceLine runs.
            val originalLine = originalLines.getOrNull(index ?: -1)
            if (originalLine != null) {
                oldProviderName = ProviderNames.normalize(originalLine)
            }

            val snapshot = draftState.value as StructuredConfigurationDraft
            draftState.value = snapshot.copy(
                ruleProviderRules = FormComponents.replaceLine(snapshot.ruleProviderRules, input, index)
            )

            val normNew = ProviderNames.normalize(input)
            if (oldProviderName != null && !oldProviderName.isBlank() && !normNew.isBlank() && oldProviderName != normNew) {
                val updatedDraft = draftState.value as StructuredConfigurationDraft
                // The stored draft is left as it was when isSameName treats the old and new names
                // as the same; otherwise rule-provider references are renamed.
                draftState.value =
                    if (!oldProviderName.isBlank() && !normNew.isBlank() && !PolicyReferences.isSameName(oldProviderName, normNew)) {
                        PolicyReferences.renameReferences(
                            updatedDraft,
                            PolicyReferences.findRuleProviderReferences(oldProviderName, updatedDraft),
                            oldProviderName,
                            normNew
                        )
                    } else {
                        updatedDraft
                    }
            }

            StructuredEditorContent.navigateBack(
                this.tertiaryState, this.quaternaryState, this.quinaryState, this.launcher, this.enabled,
                this.activity, this.senaryState, this.septenaryState, secondaryState, this.octonaryState, false
            )
        }
    }

    // ==================== Invoke Dispatch ====================

    override fun invoke(value: Any): Any {
        // Chooses the behavior from caseId, and cases 0 and 2 call the same method. Every branch
        // yields Unit, which satisfies the Any return type of the function interface.
        return when (this.caseId) {
            0 -> applyRuleLine(value)
            1 -> applyRuleProviderValidation(value)
            2 -> applyRuleLine(value)
            3 -> applyRuleValidation(value)
            4 -> applyHostUpdate(value)
            5 -> applyHostValidation(value)
            6 -> applyHeaderRewrite(value)
            7 -> applyHeaderRewriteValidation(value)
            8 -> applyUrlRewrite(value)
            9 -> applyUrlRewriteValidation(value)
            10 -> applyBodyRewrite(value)
            11 -> applyBodyRewriteValidation(value)
            12 -> applyScriptUpdate(value)
            13 -> applyScriptRule(value)
            14 -> applyTagUpdate(value)
            15 -> applySuspendRuleUpdate(value)
            16 -> applySuspendRule(value)
            17 -> applyAuthLine(value)
            18 -> applyMockUpdate(value)
            19 -> applyPolicyNames(value)
            20 -> applyPolicyNamesWithFallback(value)
            21 -> applyMockRule(value)
            22 -> applyPolicyLine(value)
            23 -> applyPolicyGroupUpdate(value)
            24 -> applyPolicyGroupLine(value)
            25 -> applyProviderLine(value)
            26 -> applyRuleProviderLine(value)
            else -> {
                // Any caseId outside 0 to 26, including negative values, reaches this branch.
                // index must hold an activity and value must be a KLTailscaleProbeResult, or the
                // casts throw.
                val activity = this.index as ConfigurationStructuredEditorActivity
                val result = value as KLTailscaleProbeResult
                // The fields are copied to locals and handed to the task, so the task works with
                // the same state objects as this callback.
                val activityRef = this.activity
                val draftStateRef = this.draftState
                val secondaryRef = this.secondaryState
                val tertiaryRef = this.tertiaryState
                val enabledRef = this.enabled
                val launcherRef = this.launcher
                val quatRef = this.quaternaryState
                val quinRef = this.quinaryState
                val senRef = this.senaryState
                val septRef = this.septenaryState
                val octRef = this.octonaryState

                // runOnUiThread runs the task at once when already on the UI thread and otherwise
                // posts it, so invoke may return before the task has run. The probe result reaches
                // the task unchanged.
                activityRef.runOnUiThread(
                    TailscaleProbeTask(
                        activityRef,
                        result,
                        draftStateRef,
                        secondaryRef,
                        tertiaryRef,
                        enabledRef,
                        activity,
                        launcherRef,
                        quatRef,
                        quinRef,
                        senRef,
                        septRef,
                        octRef
                    )
                )
                // Unit is this branch's value, matching the other branches.
                Unit
            }
        }
    }
}
