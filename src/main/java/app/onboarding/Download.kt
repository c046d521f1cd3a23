/*
 * Wizard action that carries a single url string.
 */
package app.onboarding

import app.util2.WizardAction

internal data class Download(val url: String) : WizardAction()
