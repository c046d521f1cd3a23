/*
 * Shows a connection-test card for one policy line and encodes an elliptic-curve point as bytes.
 * PolicyTestRow parses the proxy lines once per key and works out whether the current line can be
 * tested through its upstream chain. It then hands shared state holders to PolicySectionContent.
 * When result gains a title and message pair, an alert shows it until dismissed.
 */
package app.ui3

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import app.editor.OtherFailure
import app.editor.PolicyGroups
import app.editor.ProxyContext
import app.editor.SectionPolicy
import app.editor.SectionUpstream
import app.proxy.editor.FormComponents
import app.proxy.editor.PolicySectionContent
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLPolicyTester
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.calreza.chute.R
import java.security.spec.ECPoint
import java.security.spec.EllipticCurve

@Composable
fun PolicyTestRow(
    testing: Boolean,
    key: Any?,
    currentLine: () -> String?,
    proxyContext: (() -> ProxyContext?)?
) {
    // Holding the lambdas in updated state lets work started earlier read the latest currentLine
    // and proxyContext, instead of the ones from the first composition.
    val getCurrentLine = rememberUpdatedState(currentLine)
    val getProxyContext = rememberUpdatedState(proxyContext)
    // These holders are reset when key changes, so a new policy starts with no running test, icon
    // or result.
    val isTesting = remember(key) { mutableStateOf(false) }
    val statusIcon = remember(key) { mutableStateOf<String?>(null) }
    val result = remember(key) { mutableStateOf<Pair<String, String>?>(null) }
    val scope = rememberCoroutineScope()

    val density = LocalDensity.current

    // Recomputed only when key changes, not when proxyContext returns new lines. Blank lines and
    // lines KLPolicy rejects are dropped, and the list is null when there is no context or no
    // proxyLines.
    val proxyPolicies = remember(key) {
        getProxyContext.value?.invoke()?.proxyLines?.mapNotNull { line ->
            val trimmed = line.trim().ifEmpty { null } ?: return@mapNotNull null
            runCatching { KLPolicy(trimmed) }.getOrNull()
        }
    }

    val line = currentLine()
    // Null means nothing blocks testing. A blank or unparsable line, or a policy with no upstream
    // chain, gives null here; otherwise PolicyGroups.buildUntestableResult decides.
    val untestableTarget = remember(line, proxyPolicies) {
        if (line.isNullOrBlank()) null else {
            val policy = runCatching { KLPolicy(line.trim()) }.getOrNull() ?: return@remember null
            val policyChain = KLPolicyTester.upstreamChainOfPolicy(policy, proxyPolicies).policies
                ?: return@remember null
            PolicyGroups.buildUntestableResult(policy, policyChain)
        }
    }

    val untestableReason = when (val reason = untestableTarget) {
        null -> null
        else -> {
            val resources = LocalContext.current.resources
            // The kind "AmneziaWG" picks the AmneziaWG text and every other kind the WireGuard
            // text; the upstream message also takes the upstream's name as its format argument.
            when (reason) {
                is SectionPolicy -> resources.getString(if (reason.kind == "AmneziaWG") {
                    R.string.ef_policy_test_untestable_policy_amneziawg
                } else {
                    R.string.ef_policy_test_untestable_policy_wireguard
                })

                is SectionUpstream -> resources.getString(if (reason.kind == "AmneziaWG") {
                    R.string.ef_policy_test_untestable_upstream_amneziawg
                } else {
                    R.string.ef_policy_test_untestable_upstream_wireguard
                }, reason.name)

                is OtherFailure -> reason.reason
            }
        }
    }
    val connectionTestLabel = stringResource(R.string.ef_policy_connection_test)
    val testFailedMsg = stringResource(R.string.ef_policy_test_failed)

    val configErrorTitle = stringResource(R.string.ef_policy_config_error)
    val illegalPolicyTitle = stringResource(R.string.ef_policy_illegal_policy)
    val testFailedTitle = stringResource(R.string.ef_policy_test_failed_title)
    // The test is enabled only when the caller allows testing, no test is running and no
    // untestable target was found.
    val canTest = testing && !isTesting.value && untestableTarget == null
    FormComponents.SectionCard(
        title = connectionTestLabel
    ) {
        PolicySectionContent(
            enabled = canTest,
            isTesting = isTesting,
            density = density,
            getCurrentLine = getCurrentLine,
            statusIcon = statusIcon,
            scope = scope,
            proxyPolicies = proxyPolicies,
            result = result,
            configErrorTitle = configErrorTitle,
            illegalPolicyTitle = illegalPolicyTitle,
            testFailedTitle = testFailedTitle,
            testFailedMsg = testFailedMsg,
            untestableReason = untestableReason
        )
    }

    val res = result.value
    if (res != null) {
        // Both the dismiss request and the OK button clear result, which removes the dialog on the
        // next composition.
        val dismissAction = remember(result) { { result.value = null } }
        AlertDialog(
            onDismissRequest = dismissAction,
            confirmButton = {
                TextButton(onClick = { result.value = null }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(res.first) },
            text = { Text(res.second) }
        )
    }
}

fun encodeUncompressedPoint(pW: ECPoint, domainParameters: EllipticCurve): ByteArray {
    // Builds 0x04 followed by X then Y, each right-aligned in octets bytes; for a 256-bit field,
    // octets is 32 and the result is 65 bytes.
    val octets = (domainParameters.field.fieldSize + 7) / 8
    val result = ByteArray(octets * 2 + 1)
    result[0] = 0x04

    // coordinates without their leading zero bytes
    val xBytes = pW.affineX.toByteArray().let {
        var start = 0
        while (it[start].toInt() == 0) start++
        it.copyOfRange(start, it.size)
    }
    val yBytes = pW.affineY.toByteArray().let {
        var start = 0
        while (it[start].toInt() == 0) start++
        it.copyOfRange(start, it.size)
    }

    // A 31-byte X is written from index 2, leaving index 1 zero. A coordinate longer than octets
    // gives a negative offset, and copyInto throws.
    xBytes.copyInto(result, octets + 1 - xBytes.size)
    yBytes.copyInto(result, result.size - yBytes.size)
    return result
}
