package app.onboarding

/** What the onboarding wizard is currently showing. */
internal data class WizardPage(val step: WizardStep, val depth: Int)
