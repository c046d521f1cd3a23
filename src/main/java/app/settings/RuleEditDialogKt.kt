/*
 * Shows the body rewrite rule editor's header. An existing rule text is parsed, seven saveable
 * states are seeded from it, and those states go, together with the callbacks, to the header's
 * actions. Null text means a new rule: nothing is parsed, and the title uses the new-rule string.
 */
package app.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.calreza.chute.R

@Composable
fun showRuleEditDialog(ruleText: String?, onCancel: Function0<Unit>, onSave: Function1<String, Unit>) {
    // Keyed on ruleText, the text is parsed again only when the text itself changes, not on every
    // recomposition.
    val body = remember(ruleText) { if (ruleText == null) null else KLBodyRewrite.parse(ruleText) }
    // Each field is keyed on ruleText, so a different rule resets every field. Being saveable, the
    // fields also survive configuration changes.
    val target = rememberSaveable(ruleText) { BodyRewriteSupplier(0, body).invoke() }
    val pattern = rememberSaveable(ruleText) { BodyRewriteSupplier(1, body).invoke() }
    val replace = rememberSaveable(ruleText) { BodyRewriteSupplier(2, body).invoke() }
    val policyName = rememberSaveable(ruleText) { BodyRewriteSupplier(3, body).invoke() }
    val policySource = rememberSaveable(ruleText) { BodyRewriteSupplier(4, body).invoke() }
    val listenAddress = rememberSaveable(ruleText) { BodyRewriteSupplier(5, body).invoke() }
    val title = rememberSaveable(ruleText) { BodyRewriteSupplier(6, body).invoke() }
    // Both flags are computed again on each recomposition from the pattern's current text. For
    // example, "jsonpath-x" sets only the first flag, and "x-jq" sets only the second.
    val resolvedJqExpression = (pattern.value as String).startsWith("jsonpath-", false)
    val pathExpression = (pattern.value as String).endsWith("-jq", false)
    FormComponents.SectionHeader(
        title = stringResource(
            if (ruleText == null) R.string.ef_br_new else R.string.ef_br_edit,
        ),
        actions = QueueTask(
            target,
            pattern,
            pathExpression,
            title,
            resolvedJqExpression,
            policySource,
            listenAddress,
            replace,
            policyName,
            onCancel,
            onSave,
            body,
        ),
    )
}
