/*
 * Holds the whole wizard screen state in one value: step, back stack, draft, saved document
 * details, verify result and flags; only savedDocument can be reassigned.
 */
package app.onboarding

import app.chute.core.ChuteConfigurationDocument
import verify.VerifyResult

data class WizardUiState(
    val step: WizardStep,
    val navStack: List<WizardStep>,
    val context: DraftState,
    var savedDocument: ChuteConfigurationDocument?,
    val savedWarnings: List<String>,
    val savedUnsupportedFields: List<String>,
    val verifyResult: VerifyResult?,
    val isActivating: Boolean,
    val pendingDiscard: Boolean,
    val largeRuleTableWarning: Boolean,
)
