package app.onboarding

import app.binding.WireGuardImport
import app.chute.core.ChuteConfigurationDocument

/** A saved wizard config plus whatever Chute could tell the user on import. */
data class WizardSavedConfiguration(
    val document: ChuteConfigurationDocument,
    val converted: Boolean,
    val warnings: List<String>,
    val unsupportedFields: List<String>,
    val wireGuard: WireGuardImport?,
)
