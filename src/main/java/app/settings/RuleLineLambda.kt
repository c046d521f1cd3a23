/*
 * Wraps one of three actions in a no-argument callback: building a rule line and passing it to a
 * submit function, forwarding edited rule states to ConfigEditorActions.applyRuleEdit, or starting
 * license binding through ComposeContentLambda.runLicenseBinding. The private primary constructor
 * holds fifteen slots; each public constructor fixes kind and fills the slots with its own
 * arguments, often under names that do not describe them, and invoke casts them back by the same
 * layout.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.binding.ComposeContentLambda
import app.chute.core.ChuteConfigurationDocument
import app.editor.ConfigEditorActions
import app.events.EventSink
import app.license.LicenseManager
import app.license.LicenseVerifier
import app.rules.RuleEditorContext
import app.editor.RuleEditorDraft
import app.rules.toRuleOptions
import app.ui4.StoreRestoreLambda
import com.CalreZa.KLNEKit.AdapterSocket.Factory.OptionListHelper
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.DNS.KLDNSTaskAction
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R

// kind selects which action runs: 0 builds and submits a rule line,
// 1 hands the edited rule to the configuration editor, 2 starts license binding.
class RuleLineLambda private constructor(
    val kind: Int,
    val ruleType: MutableState<*>,
    val ruleValue: MutableState<*>,
    val policy: MutableState<*>,
    val comment: MutableState<*>,
    val forceRemoteDns: MutableState<*>,
    val noResolve: MutableState<*>,
    val updateInterval: MutableState<*>,
    val preMatching: MutableState<*>,
    val extendedMatching: MutableState<*>,
    val context: Any?,
    val dnsFailed: Any?,
    val notificationText: Any?,
    val notificationInterval: Any?,
    val extraOptions: Any?
) : () -> Any? {

    /**
     * Kind 0: onSubmit goes into context, and the four extra states keep their own slot names.
     */
    constructor(
        onSubmit: (String) -> Any?,
        ruleType: MutableState<*>,
        ruleValue: MutableState<*>,
        policy: MutableState<*>,
        comment: MutableState<*>,
        forceRemoteDns: MutableState<*>,
        noResolve: MutableState<*>,
        updateInterval: MutableState<*>,
        preMatching: MutableState<*>,
        extendedMatching: MutableState<*>,
        dnsFailed: MutableState<*>,
        notificationText: MutableState<*>,
        notificationInterval: MutableState<*>,
        extraOptions: MutableState<*>
    ) : this(
        0, ruleType, ruleValue, policy, comment, forceRemoteDns, noResolve, updateInterval, preMatching,
        extendedMatching, onSubmit, dnsFailed, notificationText, notificationInterval, extraOptions
    )

    /**
     * Kind 2: activity fills context, licenseManager dnsFailed, scope notificationText, verifier
     * notificationInterval and events extraOptions; the u0.a1_2 value sits in extendedMatching and
     * is read back as quotaLeft.
     */
    constructor(
        activity: LicenseActivity,
        ruleType: MutableState<*>,
        ruleValue: MutableState<*>,
        policy: MutableState<*>,
        comment: MutableState<*>,
        extendedMatching: u0.a1_2,
        licenseManager: LicenseManager,
        scope: mi.u_2,
        forceRemoteDns: MutableState<*>,
        verifier: LicenseVerifier,
        noResolve: MutableState<*>,
        events: EventSink,
        updateInterval: MutableState<*>,
        preMatching: MutableState<*>
    ) : this(
        2, ruleType, ruleValue, policy, comment, forceRemoteDns, noResolve, updateInterval, preMatching,
        extendedMatching, activity, licenseManager, scope, verifier, events
    )

    /**
     * Kind 1: editorContext fills context, ruleText dnsFailed, scope notificationText, activity
     * notificationInterval and document extraOptions.
     */
    constructor(
        ruleType: MutableState<*>,
        editorContext: RuleEditorContext,
        ruleText: String,
        scope: mi.u_2,
        policy: MutableState<*>,
        ruleValue: u0.d1_2,
        comment: MutableState<*>,
        activity: ConfigurationTextEditorActivity,
        forceRemoteDns: MutableState<*>,
        document: ChuteConfigurationDocument,
        noResolve: MutableState<*>,
        updateInterval: MutableState<*>,
        preMatching: MutableState<*>,
        extendedMatching: MutableState<*>
    ) : this(
        1, ruleType, ruleValue, policy, comment, forceRemoteDns, noResolve, updateInterval, preMatching,
        extendedMatching, editorContext, ruleText, scope, activity, document
    )

    /**
     * Because the primary constructor is private, kind is only ever 0, 1 or 2, so the else branch
     * serves the license constructor alone.
     */
    override fun invoke(): Any? {
        when(kind) {
            0 -> {
                run {
                    // Each state value is cast to a non-null String or Boolean; a state holding
                    // null or another type throws ClassCastException and nothing is submitted.
                    val onSubmit = context as (String) -> Any?
                    val rt = ruleType.value as String
                    val rv = ruleValue.value as String
                    val pol = policy.value as String
                    val com = comment.value as String
                    val frDns = forceRemoteDns.value as Boolean
                    val noRes = noResolve.value as Boolean
                    val updIntv = updateInterval.value as String
                    val preM = preMatching.value as Boolean
                    val extM = extendedMatching.value as Boolean
                    val dnsF = (dnsFailed as MutableState<*>).value as Boolean
                    val nTxt = (notificationText as MutableState<*>).value as String
                    val nIntv = (notificationInterval as MutableState<*>).value as String
                    val extra = (extraOptions as MutableState<*>).value as String
                    // Of the draft built here, only notificationInterval and preservedOptions are
                    // read back below.
                    val preserved = extra.toRuleOptions()
                    val draft = RuleEditorDraft(rt, rv, pol, com, frDns, noRes, updIntv, preM, extM, dnsF, nTxt, nIntv, preserved)
                    val policyStr: String?
                    policyStr = kLPolicyQuotedName(pol.trim())
                    // FINAL lines carry only the quoted, trimmed policy; other types put the
                    // trimmed value between type and policy.
                    var line = if (rt == "FINAL") {
                        "FINAL, $policyStr"
                    } else {
                        "$rt, ${rv.trim()}, $policyStr"
                    }
                    // Options follow a fixed order and each depends on the type: force-remote-dns
                    // needs a domainTypes entry, no-resolve an ipTypes entry, and update-interval
                    // needs RULE-SET or DOMAIN-SET with a non-blank value, which is trimmed.
                    if (rt in RuleEditorDraft.domainTypes && frDns) {
                        line += ", force-remote-dns"
                    }
                    if (rt in RuleEditorDraft.ipTypes && noRes) {
                        line += ", no-resolve"
                    }
                    if (rt in setOf("RULE-SET", "DOMAIN-SET") && updIntv.isNotBlank()) {
                        line += ", update-interval=${updIntv.trim()}"
                    }
                    // pre-matching also needs KLRule.isRejectFamily to accept the policy, which it
                    // receives untrimmed; extended-matching depends on its flag alone, and
                    // dns-failed applies only to FINAL.
                    if (preM && KLRule.isRejectFamily(pol)) {
                        line += ", pre-matching"
                    }
                    if (extM) {
                        line += ", extended-matching"
                    }
                    if (rt == "FINAL" && dnsF) {
                        line += ", dns-failed"
                    }
                    // Example: " Hi, there " trims to "Hi, there", which holds a comma and a
                    // space, so it is written as notification-text="Hi%2C there"; text with
                    // neither is written bare, and blank text adds nothing.
                    val nt = nTxt.trim()
                    if (nt.isNotEmpty()) {
                        val needsQuote = nt.any { it == ' ' || it == ',' }
                        val safe = if (needsQuote) "\"" + nt.replace(",", "%2C") + "\"" else nt
                        line += ", notification-text=$safe"
                        // notification-interval is taken from the draft, not the state, and is
                        // written only after a notification text and only when non-empty once
                        // trimmed.
                        val ni = draft.notificationInterval.trim()
                        ni.takeIf { it.isNotEmpty() }?.let { interval ->
                            line += ", notification-interval=$interval"
                        }
                    }
                    // Preserved options go through OptionListHelper.appendOption into mapped;
                    // empty strings are dropped and the rest are appended in order, each after a
                    // comma.
                    val mapped = ArrayList<String>()
                    for (opt in draft.preservedOptions) {
                        OptionListHelper.appendOption(mapped, opt)
                    }
                    mapped.filter { it.isNotEmpty() }.forEach { opt ->
                        line += ", $opt"
                    }
                    // The comment is appended last, after " // ", so every option precedes it; a
                    // blank comment is omitted and a kept one is trimmed.
                    if (com.isNotBlank()) {
                        line += " // ${com.trim()}"
                    }
                    onSubmit.invoke(line)
                    return Unit
                }
            }
            1 -> {
                run {
                    val editor = context as RuleEditorContext
                    val ruleText = dnsFailed as String
                    val scope = notificationText as mi.u_2
                    val activity = notificationInterval as ConfigurationTextEditorActivity
                    val document = extraOptions as ChuteConfigurationDocument
                    // The nine rule states are forwarded as they are, with two trailing false
                    // arguments; this branch does no other work.
                    ConfigEditorActions.applyRuleEdit(
                        editor, ruleText, scope, ruleType, ruleValue, policy, activity, comment, document,
                        forceRemoteDns, noResolve, updateInterval, preMatching, extendedMatching, false, false
                    )
                    return Unit
                }
            }
            else -> {
                run {
                    val activity = context as LicenseActivity
                    val quotaLeft = extendedMatching as u0.a1_2
                    val licenseRepo = dnsFailed as LicenseManager
                    val scope = notificationText as mi.u_2
                    val verifier = notificationInterval as LicenseVerifier
                    val emitter = extraOptions as EventSink
                    val errTemplate = activity.getString(R.string.lic_binding_failed)
                    // The ruleType, ruleValue, policy and comment states plus quotaLeft feed a
                    // KLDNSTaskAction, and the license manager with ruleType feeds a
                    // StoreRestoreLambda; both go to runLicenseBinding with the remaining states,
                    // the resource message, an empty string, three nulls and a fixed integer.
                    val observer = KLDNSTaskAction(ruleType, ruleValue, policy, comment, quotaLeft, 7)
                    val provider = StoreRestoreLambda(licenseRepo, ruleType, null, 3)
                    ComposeContentLambda.runLicenseBinding(
                        scope,
                        forceRemoteDns,
                        verifier,
                        activity,
                        noResolve,
                        emitter,
                        updateInterval,
                        quotaLeft,
                        policy,
                        preMatching,
                        "",
                        errTemplate,
                        observer,
                        null,
                        null,
                        null,
                        provider,
                        57344
                    )
                    return Unit
                }
            }
        }

    }
}
