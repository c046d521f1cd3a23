package app.onboarding

import app.chute.core.ChuteConfigurationDocument
import verify.VerifyResult

data class WizardUiState(
    val step: RedirectOutcome,
    val navStack: List<RedirectOutcome>,
    val context: WizardContext,
    var savedDocument: ChuteConfigurationDocument?,
    val savedWarnings: List<String>,
    val savedUnsupportedFields: List<String>,
    val verifyResult: VerifyResult?,
    val activating: Boolean,
    val pendingDiscard: Boolean,
    val largeRuleTableWarning: Boolean,
)
